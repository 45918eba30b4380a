// Stand-in for the host platform: the modification time property of an entity.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
