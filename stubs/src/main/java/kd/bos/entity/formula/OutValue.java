// Stand-in for the host platform: a holder for a value that a call hands back.
package kd.bos.entity.formula;

public class OutValue<T> {
    private T value;

    public OutValue() {
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
