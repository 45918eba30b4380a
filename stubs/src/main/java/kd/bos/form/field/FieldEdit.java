// Stand-in for the host platform: the editor of a field, keyed by the field's name.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    /** The control id; here the key. */
    public String getId() {
        return key;
    }

    public void setId(String id) {
        record("id", id);
    }

    /** Enables or locks the field on one row of its entry. */
    public void setEnable(String key, boolean enable, int row) {
        record("enable[" + row + "]", enable);
    }

    public void setMustInput(boolean mustInput) {
        record("mustInput", mustInput);
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(key);
    }

    /** The caption of the edited field: its property's display name, null when the view has no such field. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        kd.bos.dataentity.metadata.IDataEntityProperty property = getProperty();
        return property == null ? null : property.getDisplayName();
    }
}
