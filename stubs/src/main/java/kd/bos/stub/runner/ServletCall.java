// Stand-in for the host platform: calls a custom API servlet with a request made from the runner's input and returns
// what it wrote to the response.
package kd.bos.stub.runner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.spi.ICustomApiServlet;

/**
 * Builds an in-memory request and response as dynamic proxies over the input's method, URI,
 * headers, parameters and body. It runs the servlet's doAction once, then returns the status,
 * headers and UTF-8 text the servlet wrote, with its declared input and output parameters; any
 * method the proxies do not handle gives false, zero or null by return type.
 */
public final class ServletCall {
    private ServletCall() {
    }

    /**
     * "params": {"method" (default POST), "uri", "headers": {}, "parameters": {}, "body": text or JSON}. Returns the
     * response's status, headers and body, and the servlet's declared input and output parameters.
     */
    public static JSONObject run(ICustomApiServlet servlet, JSONObject params) {
        Object b = params.get("body");
        byte[] body = b == null ? new byte[0]
                : (b instanceof String ? (String) b : JSON.toJSONString(b)).getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<>();
        if (params.getJSONObject("headers") != null) {
            for (String k : params.getJSONObject("headers").keySet()) {
                headers.put(k.toLowerCase(), params.getJSONObject("headers").getString(k));
            }
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        if (params.getJSONObject("parameters") != null) {
            for (String k : params.getJSONObject("parameters").keySet()) {
                parameters.put(k, params.getJSONObject("parameters").getString(k));
            }
        }
        Map<String, Object> attributes = new LinkedHashMap<>();
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        ServletInputStream sin = new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener l) {
            }
        };
        String method = params.getString("method") == null ? "POST" : params.getString("method");
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(ServletCall.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod":
                            return method;
                        case "getRequestURI":
                            return params.getString("uri");
                        case "getHeader":
                            return headers.get(String.valueOf(args[0]).toLowerCase());
                        case "getHeaderNames":
                            return Collections.enumeration(headers.keySet());
                        case "getContentType":
                            return headers.get("content-type");
                        // The encoding is UTF-8 here whatever the content type says, whereas a
                        // servlet container gives null when the request names no charset.
                        case "getCharacterEncoding":
                            return "UTF-8";
                        case "getParameter":
                            return parameters.get(String.valueOf(args[0]));
                        case "getParameterNames":
                            return Collections.enumeration(parameters.keySet());
                        case "getParameterMap":
                            Map<String, String[]> pm = new LinkedHashMap<>();
                            for (Map.Entry<String, String> e : parameters.entrySet()) {
                                pm.put(e.getKey(), new String[] {e.getValue()});
                            }
                            return pm;
                        case "getInputStream":
                            return sin;
                        // getReader and getInputStream read the same bytes here and both may be
                        // used, whereas the Servlet API throws IllegalStateException on the second
                        // kind of read.
                        case "getReader":
                            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        case "getContentLength":
                            return body.length;
                        case "getAttribute":
                            return attributes.get(String.valueOf(args[0]));
                        case "setAttribute":
                            attributes.put(String.valueOf(args[0]), args[1]);
                            return null;
                        default:
                            return defaultValue(m.getReturnType());
                    }
                });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8), true);
        ServletOutputStream sout = new ServletOutputStream() {
            @Override
            public void write(int c) {
                bytes.write(c);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener l) {
            }
        };
        JSONObject out = new JSONObject(true);
        Map<String, String> respHeaders = new LinkedHashMap<>();
        int[] status = {HttpServletResponse.SC_OK};
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(ServletCall.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getWriter":
                            return writer;
                        case "getOutputStream":
                            return sout;
                        case "setStatus":
                        // sendError only records the code here, whereas a container also commits
                        // the response and may write an error page.
                        case "sendError":
                            status[0] = (Integer) args[0];
                            return null;
                        case "getStatus":
                            return status[0];
                        case "setContentType":
                            respHeaders.put("Content-Type", String.valueOf(args[0]));
                            return null;
                        case "setHeader":
                        case "addHeader":
                            respHeaders.put(String.valueOf(args[0]), String.valueOf(args[1]));
                            return null;
                        case "getCharacterEncoding":
                            return "UTF-8";
                        default:
                            return defaultValue(m.getReturnType());
                    }
                });
        servlet.doAction(request, response);
        writer.flush();
        out.put("status", status[0]);
        out.put("headers", respHeaders);
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        out.put("body", text);
        out.put("inputParameter", servlet.getInputParameter());
        out.put("outputParameter", servlet.getOutputParameter());
        return out;
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class || type == long.class || type == short.class || type == byte.class) {
            return type == long.class ? (Object) 0L : (Object) 0;
        }
        return null;
    }
}
