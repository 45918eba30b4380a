// Stand-in for the host platform: calls a service of an app by name. An app whose registry
// (kd.<cloud>.<app>.servicehelper.ServiceFactory) is on the class path is reached through it, and the platform's own
// services that the stand-in has (kd.bos.stub.runner.ServiceCalls) answer; no other app runs here: a call to one reaches
// only a handler that a test or the runner registered for it, and returns null otherwise.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.stub.runner.ServiceCalls;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    public static void register(String appId, String serviceName, String methodName, Function<Object[], Object> handler) {
        HANDLERS.put(appId + "/" + serviceName + "/" + methodName, handler);
    }

    public static void unregister(String appId, String serviceName, String methodName) {
        HANDLERS.remove(appId + "/" + serviceName + "/" + methodName);
    }

    public static void clear() {
        HANDLERS.clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Class<?> factory = cloudId == null ? null : ServiceCalls.factory("kd." + cloudId + "." + appId + ".servicehelper");
        if (factory != null) {
            return (T) ServiceCalls.call(factory, serviceName, methodName, args);
        }
        Function<Object[], Object> handler = HANDLERS.get(appId + "/" + serviceName + "/" + methodName);
        return handler == null ? null : (T) handler.apply(args);
    }

    /** A service of the platform in the given app. */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        Object service = ServiceCalls.platformService(serviceName);
        if (service != null) {
            return (T) ServiceCalls.invoke(service, methodName, args);
        }
        return invokeBizService(null, appId, serviceName, methodName, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... args) {
        Class<?> factory = ServiceCalls.factory(factoryQualifiedPrefix);
        if (factory != null) {
            return (T) ServiceCalls.call(factory, serviceName, methodName, args);
        }
        return invokeBizService(null, appId, serviceName, methodName, args);
    }
}
