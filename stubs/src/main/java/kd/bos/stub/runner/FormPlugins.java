// Stand-in for the host platform: which plug-ins a form has and which entity it shows (host metadata that is not here);
// the runner or a test registers them, and a view made for a web API call gets them.
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FormPlugins {
    private static final Map<String, List<String>> PLUGINS = new LinkedHashMap<>();
    private static final Map<String, String> ENTITIES = new LinkedHashMap<>();

    private FormPlugins() {
    }

    public static synchronized void register(String formId, String... pluginClasses) {
        List<String> list = PLUGINS.computeIfAbsent(formId, k -> new ArrayList<>());
        for (String c : pluginClasses) {
            list.add(c);
        }
    }

    public static synchronized List<String> of(String formId) {
        List<String> list = PLUGINS.get(formId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Binds a form to the entity whose data it shows (e.g. a mobile form to its bill); unbound forms show their own. */
    public static synchronized void bindEntity(String formId, String entityNumber) {
        ENTITIES.put(formId, entityNumber);
    }

    public static synchronized String entityOf(String formId) {
        String entity = ENTITIES.get(formId);
        return entity == null ? formId : entity;
    }

    public static synchronized void clear() {
        PLUGINS.clear();
        ENTITIES.clear();
    }
}
