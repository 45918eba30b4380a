// Stand-in for the host platform: writes a web API's answer to the servlet response.
package kd.bos.openapi.kcf.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ApiStreamUtil {
    public static void writeData(String data, HttpServletResponse response, String contentType) {
        response.setContentType(contentType);
        try (OutputStream out = response.getOutputStream()) {
            out.write((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
