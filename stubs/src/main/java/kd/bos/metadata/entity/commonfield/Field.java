// Stand-in for the host platform: a field of entity designer metadata (T is the kind of runtime property it
// makes, left open here).
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem {
    private String id;

    /** The designer id of the field; here its key unless set otherwise. */
    public String getId() {
        return id != null ? id : getKey();
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The server-side editor of the field: a FieldEdit keyed by the field's key. */
    public FieldEdit buildServerEditor() {
        FieldEdit edit = newServerEditor();
        edit.setKey(getKey());
        return edit;
    }

    protected FieldEdit newServerEditor() {
        return new FieldEdit();
    }
}
