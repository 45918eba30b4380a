// Stand-in for the host platform: the web API request being served on the current thread (request, response, body, parameters).
package kd.bos.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiRequestContext {
    private static final ThreadLocal<ApiRequestContext> CURRENT = new ThreadLocal<>();

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private String postData;
    private boolean bodyRead;

    private ApiRequestContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public static void initThreadLocal(HttpServletRequest request, HttpServletResponse response) {
        CURRENT.set(new ApiRequestContext(request, response));
    }

    public static ApiRequestContext get() {
        return CURRENT.get();
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /** The request body as text, read once. */
    public String getPostData() {
        if (!bodyRead) {
            bodyRead = true;
            try (BufferedReader reader = request.getReader()) {
                if (reader != null) {
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[4096];
                    int n;
                    while ((n = reader.read(buf)) > 0) {
                        sb.append(buf, 0, n);
                    }
                    postData = sb.toString();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return postData;
    }

    /** The query parameters, each by its first value; a new map the caller may change. */
    public Map<String, String> getParameterMap() {
        Map<String, String> result = new HashMap<>();
        Map<String, String[]> params = request.getParameterMap();
        if (params != null) {
            for (Map.Entry<String, String[]> e : params.entrySet()) {
                result.put(e.getKey(), e.getValue() == null || e.getValue().length == 0 ? null : e.getValue()[0]);
            }
        }
        return result;
    }
}
