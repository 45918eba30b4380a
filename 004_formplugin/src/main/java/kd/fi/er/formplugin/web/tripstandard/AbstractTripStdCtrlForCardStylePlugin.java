/*
 * Refreshes the standard display text of one expense detail row, nested under a trip row, when a
 * standard-related field on it changes. propertyChanged passes each changed row's parent and own
 * index to refreshTripStdShowInfo. That method finds the row through getDetailEntry, reads its
 * expense item's attribute and lets setTripStdShowInfo write the normal text and, where the form
 * has the field, the high-season text, both built by TripStandardUtils.
 */
package kd.fi.er.formplugin.web.tripstandard;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

/**
 * 差旅管控报销标准（卡片风格）：行程（tripentry）下费用明细（entryentity）的报销标准展示。
 * 明细行的费用项目或标准变化时，按费用项目属性刷新该行的标准展示文本。
 */
public abstract class AbstractTripStdCtrlForCardStylePlugin extends AbstractBillPlugIn {

    /**
     * 按天计标准的费用项目属性：住宿费、补贴
     */
    protected static final String[] ACCD_ALLOWANCE_ATTRIBUTE = {"5", "1"};

    /**
     * These are the only fields whose change triggers the refresh; a change to any other property
     * does nothing here.
     */
    private static final String[] STD_PROPS = {"expenseitem", "tripstandardamount", "hightripstandardamount", "stdseatgrade"};

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        for (String stdProp : STD_PROPS) {
            if (stdProp.equals(propName)) {
                for (ChangeData changeData : e.getChangeSet()) {
                    // One event may carry several rows, so each changed row is refreshed with its
                    // own parent and row index.
                    refreshTripStdShowInfo(changeData.getParentRowIndex(), changeData.getRowIndex());
                }
                return;
            }
        }
    }

    /**
     * 按明细行刷新标准展示
     */
    protected void refreshTripStdShowInfo(int parentEntryIndex, int curEntryIndex) {
        DynamicObject entry = getDetailEntry(this.getModel(), parentEntryIndex, curEntryIndex);
        if (entry == null) {
            return;
        }
        DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
        // A row without an expense item is still refreshed, with a null attribute.
        String attribute = expenseItem == null ? null : expenseItem.getString("attribute");
        setTripStdShowInfo(entry, attribute, parentEntryIndex, curEntryIndex);
    }

    /**
     * 设置明细行的标准展示：tripstdshow 为标准，highseasontripstdshow 为旺季标准
     */
    protected void setTripStdShowInfo(DynamicObject entry, String attribute, int parentEntryIndex, int curEntryIndex) {
        IDataModel model = this.getModel();
        // setValue takes the row index before the parent index, the reverse of this method's
        // parameter order.
        model.setValue("tripstdshow", TripStandardUtils.getTripStdShowInfoByDetailEntry(entry, attribute), curEntryIndex, parentEntryIndex);
        // The high-season field is optional on the form, so it is written only when the model
        // defines it.
        if (model.getProperty("highseasontripstdshow") != null) {
            model.setValue("highseasontripstdshow",
                    TripStandardUtils.getTripStdShowInfoByDetailEntry(null, entry, attribute, "hightripstandardamount"),
                    curEntryIndex, parentEntryIndex);
        }
    }

    static DynamicObject getDetailEntry(IDataModel model, int parentEntryIndex, int curEntryIndex) {
        // Returns null for a negative index or one past either collection, so callers skip the
        // refresh instead of failing.
        if (parentEntryIndex < 0 || curEntryIndex < 0) {
            return null;
        }
        java.util.List<DynamicObject> tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (parentEntryIndex >= tripEntrys.size()) {
            return null;
        }
        java.util.List<DynamicObject> details = tripEntrys.get(parentEntryIndex).getDynamicObjectCollection("entryentity");
        return curEntryIndex < details.size() ? details.get(curEntryIndex) : null;
    }
}
