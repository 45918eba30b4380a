/*
 * Mutable holder for one value of any type, read and replaced through getValue and setValue; the
 * no-argument constructor leaves it null.
 */
package kd.fi.er.model;

import kd.sdk.annotation.SdkDeprecated;

public class WrappedObject<T> {
    private T value;

    public WrappedObject() {
    }

    @SdkDeprecated
    public WrappedObject(T value) {
        this.value = value;
    }
    
    @SdkDeprecated
    public T getValue() {
        return value;
    }
    
    @SdkDeprecated
    public void setValue(T value) {
        this.value = value;
    }
}
