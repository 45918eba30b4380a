// Stand-in for the host platform: calls a service of another app. No other app runs here: a call reaches only
// a handler that a test or the runner registered for it, and returns null otherwise.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    public static void register(String appId, String serviceName, String methodName, Function<Object[], Object> handler) {
        HANDLERS.put(appId + "/" + serviceName + "/" + methodName, handler);
    }

    public static void clear() {
        HANDLERS.clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Function<Object[], Object> handler = HANDLERS.get(appId + "/" + serviceName + "/" + methodName);
        return handler == null ? null : (T) handler.apply(args);
    }

    /** A service of the platform in the given app. */
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invokeBizService(null, appId, serviceName, methodName, args);
    }

    public static <T> T invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... args) {
        return invokeBizService(null, appId, serviceName, methodName, args);
    }
}
