// Stand-in for the host platform: a custom open-API servlet: it answers a request and describes its input and output.
package kd.bos.openapi.common.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomApiServlet {
    void doAction(HttpServletRequest request, HttpServletResponse response);

    String getInputParameter();

    String getOutputParameter();
}
