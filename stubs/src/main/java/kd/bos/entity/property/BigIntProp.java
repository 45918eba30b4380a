// Stand-in for the host platform: a big integer field property of an entity.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
