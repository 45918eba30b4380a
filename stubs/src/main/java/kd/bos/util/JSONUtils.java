// Stand-in for the host platform: JSON text of objects.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
