// Stand-in for the host platform: a date field property of an entity.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
