/*
 * Supports a travel reimbursement bill whose trip rows ("tripentry") each hold expense rows
 * ("entryentity"). At registration it adds F7 selection filters to the travel expense item, cost
 * department and cost company fields; the model, view and entity id given to them differ between
 * PC and mobile views. Property changes keep the header expense item and happen date in step with
 * every trip and expense row, and recompute the quota control department and cost company of a
 * row. beforeDoOperation sets a ThreadCache flag for row copies, and the next afterAddRow reads
 * and clears it. On PC a row cell is addressed as (expense row, current trip row), while on mobile
 * only a single row index is used.
 */
package kd.fi.er.formplugin.web;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅多行费用
 */
public class TripReimMulitExpensePlugin extends AbstractBillPlugIn {
    /**
     * Filters are attached once when the form registers listeners. On PC the item and company
     * filters are not added at all if no current trip and expense row exist at that moment.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setTravelExpenseItemF7Filter();
        setTravelCostDeptF7Filter();
        setTravelCostCompanyF7Filter();
    }

    private boolean isPCView() {
        boolean isPCView = false;
        IFormView view = this.getView();
        // Any view that is not an IMobileView counts as PC, so isPCView and isMobView are always
        // opposite.
        if (!(view instanceof IMobileView)) {
            isPCView = true;
        }
        return isPCView;
    }

    private boolean isMobView() {
        boolean isMobView = false;
        IFormView view = this.getView();
        if (view instanceof IMobileView) {
            isMobView = true;
        }
        return isMobView;
    }

    private void setTravelCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("travelcostcompany");
        if (costCompanyF7 == null) {
            return;
        }
        DynamicObject costDept = null;
        // On PC the department is read from the current expense row under the current trip row; on
        // mobile it is read from row 0.
        if (this.isPCView()) {
            // 行不存在禁止添加，否则获取空指针
            int tripRowCount = this.getModel().getEntryRowCount("tripentry");
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            if (tripRowCount < 1 || entryRowCount < 1) {
                return;
            }

            int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            if (tripIndex < 0 || entryIndex < 0) {
                return;
            }

            costDept = (DynamicObject) this.getModel().getValue("travelcostdept", entryIndex, tripIndex);
        } else {
            costDept = (DynamicObject) this.getModel().getValue("travelcostdept", 0);
        }
        Object company = this.getModel().getValue("company");
        // The listener is built only when both the department and the company are set. It receives
        // their primary keys as they are now, so later changes to the department do not update
        // this filter.
        if (costDept != null && company != null) {
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
    }

    private void setTravelCostDeptF7Filter() {
        BasedataEdit costDeptF7 = (BasedataEdit) this.getControl("travelcostdept");
        if (costDeptF7 != null) {
            IDataModel model = null;
            if (this.isPCView()) {
                model = this.getModel();
            } else {
                // A mobile view reads the model of its parent view rather than its own.
                model = this.getView().getParentView().getModel();
            }
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener;
            // The mobile trip item edit page hands its view to the listener; every other form
            // hands over the model chosen above.
            if ("er_tripitem_edit_mb".equals(this.getView().getEntityId())) {
                beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getView());
            } else {
                beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(model);
            }
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    private void setTravelExpenseItemF7Filter() {
        BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("travelexpenseitem");
        if (expenseitemF7 != null) {
            // Defaults to this form's entity id; on mobile it may be replaced below.
            String number = this.getView().getEntityId();
            if (this.isPCView()) {
                // 行不存在禁止添加，否则获取空指针
                int tripRowCount = this.getModel().getEntryRowCount("tripentry");
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                // These row checks only decide whether the listener is added; the indexes are not
                // used afterwards.
                if (tripRowCount < 1 || entryRowCount < 1) {
                    return;
                }
                int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                if (tripIndex < 0 || entryIndex < 0) {
                    return;
                }
            } else if (this.isMobView()) {
                IFormView view = this.getView();
                // A mobile form page uses its parent bill's entity id, while a mobile bill view
                // uses its own.
                if (view instanceof MobileFormView) {
                    number = view.getParentView().getEntityId();
                } else if (view instanceof MobileBillView) {
                    number = view.getEntityId();
                }
            }
            BeforeExpenseItemF7SelectListener beforeExpenseItemF7SelectListener = new BeforeExpenseItemF7SelectListener(this.getView(), number, "travelcostdept");
            expenseitemF7.addBeforeF7SelectListener(beforeExpenseItemF7SelectListener);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BasedataEdit headExpenseItemF7 = (BasedataEdit) this.getControl("headexpenseitem");
        // The header expense item is required only when multi-item mode is explicitly FALSE, not
        // when the value is null.
        if ((headExpenseItemF7 != null) && (Boolean.FALSE.equals(getModel().getValue("ismultiexpitem")))) {
            headExpenseItemF7.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowindex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "ismultiexpitem":
                BasedataEdit headExpenseItemF7 = (BasedataEdit) this.getControl("headexpenseitem");
                // Switching to single-item mode pushes the header item and date onto every trip
                // row and every expense row of every trip, and makes the header item required.
                if (Boolean.FALSE.equals(newValue)) {
                    DynamicObject bill = this.getModel().getDataEntity(true);
                    DynamicObject headexpenseitem = bill.getDynamicObject("headexpenseitem");
                    Date headhappendate = bill.getDate("headhappendate");
                    setTripEntryColumn("tripexpenseitem", headexpenseitem);
                    setTripEntryColumn("triphappendate", headhappendate);
                    setTrip2EntryColumn("travelexpenseitem", headexpenseitem);
                    setTrip2EntryColumn("travelhappendate", headhappendate);
                    headExpenseItemF7.setMustInput(true);
                } else if (Boolean.TRUE.equals(newValue)) {
                    headExpenseItemF7.setMustInput(false);
                }
                break;
            case "headexpenseitem":
                setTripEntryColumn("tripexpenseitem", newValue);
                setTrip2EntryColumn("travelexpenseitem", newValue);
                break;
            case "headhappendate":
                setTripEntryColumn("triphappendate", newValue);
                setTrip2EntryColumn("travelhappendate", newValue);
                break;
            case "travelexpenseitem":// 第一行费用项目同步到头部费用项目，并继续计算额度控制部门
                // beginInit/endInit wrap the header write so it does not fire its own
                // headexpenseitem change, which would overwrite every row with this value.
                // updateView then refreshes the control. There is no break, so control falls
                // through to recompute the quota department.
                if (rowindex == 0 && this.isPCView()) {
                    this.getModel().beginInit();
                    this.getModel().setValue("headexpenseitem", newValue);
                    this.getModel().endInit();
                    this.getView().updateView("headexpenseitem");
                }
            case "travelcostdept":
                if (this.isPCView()) {
                    int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                    // The quota control department is derived from the row's expense item and cost
                    // department, and is written to the same (expense row, current trip row) cell.
                    Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) this.getModel().getValue("travelexpenseitem", rowindex, tripRowIndex), (DynamicObject) this.getModel().getValue("travelcostdept", rowindex, tripRowIndex), this.getModel());
                    this.getModel().setValue("travelquotactldept", quotaDeptId, rowindex, tripRowIndex);
                } else {
                    Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) this.getModel().getValue("travelexpenseitem", rowindex), (DynamicObject) this.getModel().getValue("travelcostdept", rowindex), this.getModel());
                    this.getModel().setValue("travelquotactldept", quotaCtrlDeptId, rowindex);
                    // Only on mobile, and only when a department is chosen, is the row's cost
                    // company recomputed from the department, row company and bill company;
                    // clearing the department leaves the cost company as it is.
                    if (propName.equals("travelcostdept") && newValue != null) {
                        DynamicObject costDept = (DynamicObject) newValue;
                        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
                        DynamicObject costCompany = (DynamicObject) this.getModel().getValue("travelcostcompany", rowindex);
                        CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
                        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
                        this.getModel().setValue("travelcostcompany", costCompanyId, rowindex);
                    }
                }
                break;
            case "trip2startdate":
                Date startDate = (Date) newValue;
                // A cleared start date returns from the whole method.
                if (startDate == null) {
                    return;
                }
                if (this.isPCView()) {
                    int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                    // Fills the happen date only when it is empty, so a date already entered is
                    // never overwritten.
                    if (this.getModel().getValue("travelhappendate", rowindex, tripRowIndex) == null) {
                        this.getModel().setValue("travelhappendate", startDate, rowindex, tripRowIndex);
                    }
                } else {
                    if (this.getModel().getValue("travelhappendate", rowindex) == null) {
                        this.getModel().setValue("travelhappendate", startDate, rowindex);
                    }
                }
                break;
            case "expenseitem":
                ChangeData[] valueSet = e.getChangeSet();
                Object propValue = valueSet[0].getNewValue();
                // Runs only when the form has an "isovercheck" property. An item with noinvoice
                // true gives isovercheck false. An item without a noinvoice property, or a cleared
                // item, gives true.
                if (getModel().getProperty("isovercheck") != null) {
                    if (null != propValue && ((DynamicObject) propValue).containsProperty("noinvoice")) {
                        boolean isNoInvoice = ((DynamicObject) propValue).getBoolean("noinvoice");
                        getModel().setValue("isovercheck", !isNoInvoice, valueSet[0].getRowIndex());
                    } else {
                        getModel().setValue("isovercheck", true, valueSet[0].getRowIndex());
                    }
                }
        }
    }

    /**
     * Writes the value into the same column of every trip row; no trip rows means nothing is
     * written.
     */
    private void setTripEntryColumn(String columnName, Object data) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripEntrys == null || tripEntrys.isEmpty()) {
            return;
        }
        // 所有行都设置
        for (int i = 0; i < tripEntrys.size(); i++) {
            this.getModel().setValue(columnName, data, i);
        }
    }

    /**
     * Walks every trip row, and within it every expense row, addressing each cell as (j expense
     * row, i trip row); trips without expense rows are skipped.
     */
    private void setTrip2EntryColumn(String columnName, Object data) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripEntrys == null || tripEntrys.isEmpty()) {
            return;
        }
        // 所有行都设置
        for (int i = 0; i < tripEntrys.size(); i++) {
            DynamicObject tripEntry = tripEntrys.get(i);
            DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
            if (entryEntrys == null || entryEntrys.size() <= 0) {
                continue;
            }
            for (int j = 0; j < entryEntrys.size(); j++) {
                this.getModel().setValue(columnName, data, j, i);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "entryentity")) {
            IDataModel model = this.getModel();
            DynamicObject bill = model.getDataEntity(true);
            DynamicObject costcompany = bill.getDynamicObject("costcompany");
            DynamicObject costdept = bill.getDynamicObject("costdept");
            Date headhappendate = bill.getDate("headhappendate");
            DynamicObject headexpenseitem = bill.getDynamicObject("headexpenseitem");
            int tripRowIndex = model.getEntryCurrentRowIndex("tripentry");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // A missing flag reads as false through Boolean.valueOf(null). The flag is removed
            // straight away, so only the add that follows a copy sees it.
            Boolean isCopy = Boolean.valueOf((String) ThreadCache.get("copyentryentityrow"));
            ThreadCache.remove("copyentryentityrow");
            for (RowDataEntity row : rowDataEntities) {
                int rowIndex = row.getRowIndex();
                // New expense rows in the current trip inherit the header cost company, cost
                // department and happen date. Copied rows keep their own expense item.
                model.setValue("travelcostcompany", costcompany, rowIndex, tripRowIndex);
                model.setValue("travelcostdept", costdept, rowIndex, tripRowIndex);
                model.setValue("travelhappendate", headhappendate, rowIndex, tripRowIndex);
                if (!isCopy) {
                    model.setValue("travelexpenseitem", headexpenseitem, rowIndex, tripRowIndex);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (StringUtils.equals(operateKey, "copyentryentityrow")) {
            // Set before the copy runs, so that the afterAddRow it triggers can tell copied rows
            // from new ones.
            ThreadCache.put("copyentryentityrow", "true");
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Treated as single-item mode when the form has no "ismultiexpitem" property.
        Boolean ismultiexpite = false;
        if (this.getModel().getProperty("ismultiexpitem") != null) {
            ismultiexpite = (Boolean) this.getModel().getValue("ismultiexpitem");
        }
        if (ismultiexpite && "entryentity".equals(e.getEntryProp().getName())) {
            this.getModel().beginInit();
            // After an expense row is deleted in multi-item mode, the header item is reset from
            // the first expense row of the first trip. The write is wrapped in init mode so the
            // rows are not overwritten.
            this.getModel().setValue("headexpenseitem", this.getModel().getValue("travelexpenseitem", 0, 0));
            this.getModel().endInit();
            this.getView().updateView("headexpenseitem");
        }
    }
}
