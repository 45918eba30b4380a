// Stand-in for the host platform: the client side of a view; it records the calls made on client controls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * Each call is appended as a map of key, method or property, and its arguments or value.
 */
public class ClientViewProxy implements IClientViewProxy {
    private final List<Map<String, Object>> calls = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("method", methodName);
        m.put("args", args == null ? null : Arrays.asList(args));
        calls.add(m);
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("property", property);
        m.put("value", value);
        calls.add(m);
    }

    public List<Map<String, Object>> getCalls() {
        return calls;
    }
}
