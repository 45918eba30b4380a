// Stand-in for the host platform: an integer field property of an entity.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
