// Stand-in for the host platform: a decimal field property of an entity, with its scale.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends FieldProp {

    private int scale = 10;

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class, null);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
