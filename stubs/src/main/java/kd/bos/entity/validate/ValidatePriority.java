// Stand-in for the host platform: when a validator runs relative to the others.
package kd.bos.entity.validate;

public enum ValidatePriority {
    First, Default, Last
}
