// Stand-in for the host platform: a field property of an entity (DateTimeProp).
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name, Date.class, null);
    }
}
