// Stand-in for the host platform: proxy over the extension plug-ins registered for an extension point.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {

    /** Extension plug-ins by extension point; filled by whoever deploys them (tests). */
    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();

    private final T defaultPlugin;
    private final Class<T> type;
    private final String extPointName;

    private PluginProxy(T defaultPlugin, Class<T> type, String extPointName) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.extPointName = extPointName;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultPlugin, type, extPointName);
    }

    public static void register(String extPointName, Object plugin) {
        REGISTRY.computeIfAbsent(extPointName, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static void clear() {
        REGISTRY.clear();
    }

    /**
     * Calls each registered plug-in of the extension point; when none is registered, the default
     * plug-in (if any). Returns what the calls returned, in order.
     */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        List<Object> plugins = REGISTRY.get(extPointName);
        if (plugins != null && !plugins.isEmpty()) {
            for (Object plugin : plugins) {
                if (type.isInstance(plugin)) {
                    results.add(call.apply(type.cast(plugin)));
                }
            }
        } else if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }
}
