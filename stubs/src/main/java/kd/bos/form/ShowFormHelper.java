// Stand-in for the host platform: builds the show parameter of a list (F7 list) of the given bill or base data.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** As above; listType picks the kind of list (the stand-in shows every kind as a plain list). */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int listType) {
        return createShowListForm(billFormId, isMultiSelect);
    }
}
