// Stand-in for the host platform: the bill status property of an entity.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
