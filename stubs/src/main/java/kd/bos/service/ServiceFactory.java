// Stand-in for the host platform: the platform's own services by interface; tests and the runner register implementations.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        registerDefaults();
    }

    private ServiceFactory() {
    }

    /** The form service answers the app id kept on the form's entity type; the log service keeps the logs added. */
    private static void registerDefaults() {
        SERVICES.put(kd.bos.log.api.ILogService.class, new kd.bos.log.api.AppLogs());
        SERVICES.put(kd.bos.mservice.form.FormService.class, (kd.bos.mservice.form.FormService)
                formId -> kd.bos.entity.EntityMetadataCache.getDataEntityType(formId).getAppId());
    }

    /** The registered implementation of the interface, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.get(type);
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static void clear() {
        SERVICES.clear();
        registerDefaults();
    }
}
