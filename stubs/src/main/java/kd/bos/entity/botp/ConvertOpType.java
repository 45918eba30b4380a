// Stand-in for the host platform: the kind of a conversion.
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push,
    Draw
}
