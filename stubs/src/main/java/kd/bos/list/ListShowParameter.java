// Stand-in for the host platform: opens a list of a bill or base data, possibly for selection (look-up).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    private boolean showUsed = true;
    private boolean showApproved = true;

    /** Whether only enabled base data is listed. */
    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    /** Whether only audited base data is listed. */
    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private Object[] selectedRows;
    private Long useOrgId;

    /** The filters of the list's tree (groups). */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    /** The primary keys of the rows selected when the list opens. */
    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    private kd.bos.entity.list.option.ListUserOption listUserOption;

    public kd.bos.entity.list.option.ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(kd.bos.entity.list.option.ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    private final java.util.List<Object> linkQueryPkIds = new java.util.ArrayList<>();

    /** Limits the list to the linked bill with this id (several calls: several bills). */
    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }
}
