// Stand-in for the host platform: which operation plug-ins belong to an entity's operation, and the operation's type.
// In the host this is configuration of each entity's metadata; here a runner or test registers it.
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OperationRegistry {
    private static final Map<String, List<String>> PLUGINS = new LinkedHashMap<>();
    private static final Map<String, String> TYPES = new LinkedHashMap<>();

    private OperationRegistry() {
    }

    private static String key(String entityNumber, String operationKey) {
        return entityNumber + "/" + operationKey;
    }

    /** Adds operation plug-in classes (by class name, in the order they run) to an entity's operation. */
    public static synchronized void register(String entityNumber, String operationKey, String... pluginClasses) {
        List<String> list = PLUGINS.computeIfAbsent(key(entityNumber, operationKey), k -> new ArrayList<>());
        for (String c : pluginClasses) {
            list.add(c);
        }
    }

    /** Sets an operation's type (save, submit, audit, unaudit, delete, donothing...); by default the type is the key. */
    public static synchronized void setType(String entityNumber, String operationKey, String type) {
        TYPES.put(key(entityNumber, operationKey), type);
    }

    public static synchronized List<String> plugins(String entityNumber, String operationKey) {
        List<String> list = PLUGINS.get(key(entityNumber, operationKey));
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static synchronized String type(String entityNumber, String operationKey) {
        String t = TYPES.get(key(entityNumber, operationKey));
        return t == null ? operationKey : t;
    }

    public static synchronized void clear() {
        PLUGINS.clear();
        TYPES.clear();
    }
}
