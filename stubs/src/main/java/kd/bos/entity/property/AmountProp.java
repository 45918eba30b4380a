// Stand-in for the host platform: an amount field property of an entity.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
