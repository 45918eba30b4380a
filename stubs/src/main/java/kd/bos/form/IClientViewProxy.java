// Stand-in for the host platform: the client-side proxy of a form view (calls on client controls).
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    void setFieldProperty(String key, String property, Object value);
}
