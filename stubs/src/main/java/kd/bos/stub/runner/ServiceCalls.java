// Stand-in for the host platform: a service called by name: an app's own micro-service through the app's registry
// (<prefix>.ServiceFactory, getService(name)), or one of the platform's services; the method is found by name.
package kd.bos.stub.runner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ServiceCalls {
    private ServiceCalls() {
    }

    /** The app's service registry ({@code kd.<cloud>.<app>.servicehelper.ServiceFactory}) when it is on the class path. */
    public static Class<?> factory(String factoryQualifiedPrefix) {
        try {
            return Class.forName(factoryQualifiedPrefix + ".ServiceFactory", true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Gets the service from the registry by name and calls the method on it. */
    public static Object call(Class<?> factory, String serviceName, String methodName, Object[] args) {
        Object service;
        try {
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return invoke(service, methodName, args);
    }

    /** A platform service by its name, or null when the stand-in has none of that name. */
    public static Object platformService(String serviceName) {
        return "OperationWebApi".equals(serviceName) ? new OperationWebApi() : null;
    }

    /** Calls the service's public method of that name whose parameters take the arguments. */
    public static Object invoke(Object service, String methodName, Object[] args) {
        Object[] values = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && takes(m.getParameterTypes(), values)) {
                try {
                    return m.invoke(service, values);
                } catch (InvocationTargetException e) {
                    throw unwrap(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " for " + values.length + " arguments on "
                + service.getClass().getName());
    }

    private static boolean takes(Class<?>[] types, Object[] values) {
        if (types.length != values.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (values[i] != null && !types[i].isPrimitive() && !types[i].isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }

    /** The service's own failure, as the caller of the host's dispatch gets it. */
    private static RuntimeException unwrap(InvocationTargetException e) {
        Throwable c = e.getCause();
        return c instanceof RuntimeException ? (RuntimeException) c : new RuntimeException(c.getMessage(), c);
    }
}
