// Stand-in for the host platform: the base of the plain field properties of an entity (text, number, date, combo...).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    /** The value a new field gets. */
    public Object getDefValue() {
        return getDefaultValue();
    }
}
