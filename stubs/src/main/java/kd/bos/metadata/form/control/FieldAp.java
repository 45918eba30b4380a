// Stand-in for the host platform: the layout of a field on a form, tied to the entity field it shows.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;

public class FieldAp extends kd.bos.metadata.form.ControlAp<FieldAp> {
    private String fieldId;
    private Field<?> field;

    /** The designer id of the entity field laid out here. */
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    /** The entity field itself, when one was set on the layout. */
    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    /** The control's metadata; a field layout also names its field ("fieldId") and the field's key. */
    @Override
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("fieldId", field.getId());
            control.put("field", field.getKey());
            control.put("type", field instanceof kd.bos.metadata.entity.businessfield.BasedataField ? "BasedataField" : "Field");
        } else if (fieldId != null) {
            control.put("fieldId", fieldId);
        }
        return control;
    }
}
