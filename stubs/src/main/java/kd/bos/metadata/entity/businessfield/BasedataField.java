// Stand-in for the host platform: a field of entity designer metadata referring to base data.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataProp> {
    private String displayProp;
    private String editSearchProp;

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    /** Its editor is a base data editor showing and searching the field's display and search props. */
    @Override
    protected FieldEdit newServerEditor() {
        BasedataEdit edit = new BasedataEdit();
        edit.setDisplayProp(displayProp);
        edit.setEditSearchProp(editSearchProp);
        return edit;
    }
}
