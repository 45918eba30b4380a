// Stand-in for the host platform: a field property of an entity (TextProp).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends FieldProp {
    public TextProp() {
    }

    public TextProp(String name) {
        super(name, String.class, null);
    }
}
