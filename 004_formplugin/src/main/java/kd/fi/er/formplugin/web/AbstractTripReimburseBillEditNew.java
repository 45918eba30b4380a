/*
 * Base bill plugin for trip reimbursement forms, extended by subclasses that supply the standard
 * bill type id. At registration it attaches F7 selection filters to the header expense item,
 * project, cost center and cost company controls. New bills and newly added detail rows are seeded
 * with the applier as traveler and with the header currency. Unchecking the multi-traveler flag
 * resets travelers to the applier, and a cost center change rechecks the header expense item.
 * Before Save or Submit, buildTripEntry copies header fields and one chosen detail row into the
 * first trip entry row, using the detail rows under that first trip row.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.fi.er.common.type.RVehicleEnum;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单表单插件基类
 */

public abstract class AbstractTripReimburseBillEditNew extends AbstractBillPlugIn {
    /**
     * Filters are attached once, so listeners built from field values capture the values present
     * at registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 加控制
        this.setHeadExpenseItemF7Filter();
        this.setProjectF7Filter();
        this.setCostDeptF7Filter();
        this.setCostCompanyF7Filter();
    }

    /**
     * 成本中心F7过滤
     */
    protected void setCostDeptF7Filter() {
        // If the layout has no costdept control, no filter is added.
        BasedataEdit costDeptF7 = (BasedataEdit) this.getControl("costdept");
        if (costDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    /**
     * 承担公司F7过滤
     */
    protected void setCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("costcompany");
        Object costDept = this.getModel().getValue("costdept");
        Object company = this.getModel().getValue("company");
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(this.getModel().getValue("company")));
        // Filtering is skipped when the "Costcompany Unbinding" setting equals "2" and the
        // company's assume show type is 1.
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
        // 承担公司与成本中心不关联时，不根据成本中心过滤承担公司
        if (isNotRelated || costCompanyF7 == null || costDept == null) {
            return;
        }
        BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener =
                new BeforeCostCompanyF7SelectListener(
                        ErCommonUtils.getPk(costDept),
                        ErCommonUtils.getPk(company));
        costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);

    }

    /**
     * 项目F7过滤
     */
    private void setProjectF7Filter() {
        BasedataEdit projectF7 = (BasedataEdit) this.getControl("headproject");
        if (projectF7 != null) {
            // Applier and company are read here as Long keys; an empty one is passed on as null,
            // which the listener allows.
            projectF7.addBeforeF7SelectListener(new BeforeProjectF7SelectListener(ErCommonUtils.getPk(this.getModel().getValue("applier")),
                    ErCommonUtils.getPk(this.getModel().getValue("company"))));
        }
    }

    /**
     * 收支项目F7过滤
     */
    protected void setHeadExpenseItemF7Filter() {
        // Passes the view, the bill's entity number and the name of the field the listener reads
        // the cost center from.
        String number = this.getView().getEntityId();
        BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("headexpenseitem");
        if (expenseitemF7 != null) {
            expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number,
                    "costdept"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Entries are initialised first because initTravles writes into rows that must already
        // exist.
        DailyBillServiceHelper.initEntryForNewTripReim(this.getModel());
        // 新建时设置出行人为申请人
        this.initTravles();
        // 新建时设置单据种类
        if (getModel().getProperty("billkind") != null) {
            // billkind is set only when the entity defines that property.
            this.getModel().setValue("billkind", "1");
            BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            // 表单编码与实体编码不一致时设置标准单据类型
            if (StringUtils.equals(formShowParameter.getFormId(), this.getView().getEntityId())) {
                return;
            }
            this.getModel().setValue("stdbilltype", getBillTypeId());
        }
    }

    /**
     * 获取单据类型ID
     */
    protected abstract String getBillTypeId();

    /**
     * 新建时设置出行人为申请人
     */
    private void initTravles() {
        // Every detail row counted here is written under parent trip row 0.
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCount > 0) {
            Long applierId = ErCommonUtils.getPk(this.getModel().getValue("applier"));

            // A missing or zero applier key falls back to the current user.
            if (applierId == null || applierId.compareTo(0L) == 0) {
                applierId = CommonServiceHelper.getCurrentUserID();
            }

            Object[] currentUserID = {applierId};
            for (int i = 0; i < entryRowCount; i++) {
                // The value is an array because trip2travelers takes several users; here it holds
                // the single applier.
                this.getModel().setValue("trip2travelers", currentUserID, i, 0);
            }
        }
    }

    /**
     * 属性变更
     *
     * @param e 属性变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, even if several rows changed.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName) {
            case "istravelers":
                Boolean isMultiTravelers = (Boolean) newValue;
                // Checking the flag changes nothing. Only unchecking resets travelers, and it does
                // so across every trip row.
                if (!isMultiTravelers) {
                    IDataModel model = this.getModel();
                    Long applierId = ErCommonUtils.getPk(model.getValue("applier"));

                    Object[] applierIds = new Object[]{applierId};

                    DynamicObject dataEntity = model.getDataEntity(true);

                    DynamicObjectCollection tripEntryDOs =
                            dataEntity.getDynamicObjectCollection("tripentry");

                    for (int tripEntryIndex = 0; tripEntryIndex < tripEntryDOs.size(); tripEntryIndex++) {
                        DynamicObjectCollection tripItemEntryDOs =
                                tripEntryDOs.get(tripEntryIndex).getDynamicObjectCollection("entryentity");

                        for (int tripItemEntryIndex = 0; tripItemEntryIndex < tripItemEntryDOs.size(); tripItemEntryIndex++) {
                            // 月结类型不填充
                            DynamicObject detailEntry = tripItemEntryDOs.get(tripItemEntryIndex);
                            String settleType = detailEntry.getString("settlementtype");
                            // Monthly-settlement detail rows keep their travelers untouched.
                            if (ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settleType)) {
                                continue;
                            }
                            // The detail row index comes first and the parent trip row index
                            // second.
                            model.setValue(
                                    "trip2travelers",
                                    applierIds,
                                    tripItemEntryIndex,
                                    tripEntryIndex
                            );
                        }
                    }
                }
                break;
            // 成本中心变化时校验表头费用项目
            case "costdept":
                // If the cost center was cleared, newValue is null and is passed on unchanged.
                TempCheckExpenseItemUtils.checkExpenseItemTripHead((DynamicObject) newValue, getModel(), getView());
                break;
            default:
                break;
        }
    }

    /**
     * before do operation
     * 保存提交，构造行程数据
     *
     * @param args 操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save and Submit rebuild the trip entry; other operations pass through.
        if (args.getSource() instanceof Save || args.getSource() instanceof Submit) {
            this.buildTripEntry();
        }
    }

    /**
     * after add row
     * 新增行时填充币种与出行人
     *
     * @param e 新增行事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // 复制行时不进入该逻辑
        if ("entryentity".equals(e.getEntryProp().getName())) {
            // The iscopyrow page-cache key marks a copy. Copied rows keep their own currency and
            // travelers instead of the defaults.
            if (this.getPageCache().get("iscopyrow") == null) {
                this.initCurrency(e.getRowDataEntities());
                this.initTravels(e.getRowDataEntities());
            }
        }
    }

    /**
     * 新增行时填充出行人
     * @param rowDataEntities 行数据实体
     */
    protected void initTravels(RowDataEntity[] rowDataEntities) {
        // Both properties must exist on the entity, otherwise rows are left without travelers.
        if (this.getModel().getProperty("trip2travelers") != null && this.getModel().getProperty("applier") != null) {
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                // The row's own parent index is used, so rows added under any trip row are filled.
                // An empty applier yields an array holding null.
                this.getModel().setValue("trip2travelers", new Long[]{ErCommonUtils.getPk(
                        this.getModel().getValue("applier"))}, rowDataEntity.getRowIndex(), rowDataEntity.getParentRowIndex());
            }
        }
    }

    /**
     * 新增行时填充币种
     * @param rowDataEntities 行数据实体
     */
    protected void initCurrency(RowDataEntity[] rowDataEntities) {
        // The header currency is copied only when both header and entry currency fields exist.
        if (this.getModel().getProperty("currency") != null && this.getModel().getProperty("entrycurrency") != null) {
            Object currency = this.getModel().getValue("currency");
            for (RowDataEntity addRow : rowDataEntities) {
                this.getModel().setValue("entrycurrency", currency, addRow.getRowIndex(), addRow.getParentRowIndex());
            }
        }
    }


    /**
     * 构造行程数据，根据表头和有效行程明细填充行程分录第一行
     */
    @SdkDeprecated
    protected void buildTripEntry() {
        // All writes below target trip entry row 0 and are batched between beginInit and endInit.
        this.getModel().beginInit();
        this.setValueFromHead("tripexpenseitem", "headexpenseitem");
        this.setValueFromHead("entrycostdept", "costdept");
        this.setValueFromHead("entrycostcompany", "costcompany"); // 将行程分录的承担公司赋值为表头的承担公司
        // Null when there are no detail rows; then only the three header values are copied and
        // vehicle stays unchanged.
        DynamicObject entry = this.getHadValueEntry();
        if (entry != null) {
            this.setValueFromEntry("startdate", "trip2startdate", entry);
            this.setValueFromEntry("enddate", "trip2enddate", entry);
            this.setValueFromEntry("from", "trip2from", entry);
            this.setValueFromEntry("to", "trip2to", entry);
            this.setValueFromEntry("tripentryarea", "triparea", entry);
            String vehicle = this.getVehicleByTripExpense();
            // The same vehicle value goes into both the single and the plural field.
            this.getModel().setValue("vehicle", vehicle, 0);
            this.getModel().setValue("vehicles", vehicle, 0);
        }

        this.getModel().endInit();
    }

    private String getVehicleByTripExpense() {
        // Only detail rows under the first trip row are searched, and tripentry must contain at
        // least one row.
        DynamicObjectCollection entryColl =
                this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("tripentry")
                        .get(0).getDynamicObjectCollection("entryentity");

        if (!entryColl.isEmpty()) {
            // 按照申请金额，找到第一条有申请金额的交通类费用项目
            for (DynamicObject entry : entryColl) {
                // A row is skipped if its amount is not positive, it has no item, or its item's
                // attribute is not a vehicle. For example, rows (0, air) and (150, train) return
                // the train value.
                if (entry.getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
                    if (tripExpenseItem == null) {
                        continue;
                    } else {
                        Object attribute = tripExpenseItem.get("attribute");
                        if (ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(attribute)) {
                            return getVehicle(attribute);
                        }
                    }
                }
            }
        }
        // If no row qualifies, the vehicle falls back to OTHER.
        return RVehicleEnum.OTHER.getValue();
    }

    private String getVehicle(Object attribute) {
        if (ErTripExpenseItemConstant.Attribute.AirPlane.getValue().equals(attribute)) {
            return RVehicleEnum.AIR.getValue();
        } else if (ErTripExpenseItemConstant.Attribute.Train.getValue().equals(attribute)) {
            return RVehicleEnum.TRAIN.getValue();
        } else if (ErTripExpenseItemConstant.Attribute.Car.getValue().equals(attribute)) {
            return RVehicleEnum.CAR.getValue();
        } else if (ErTripExpenseItemConstant.Attribute.Ship.getValue().equals(attribute)) {
            return RVehicleEnum.SHIP.getValue();
        } else {
            // An attribute in the vehicle list but matching none of the four checks gives null.
            return null;
        }
    }

    /**
     * 将有效行程明细的相关数据赋值给行程分录第一行
     * @param tripEntryProp       行程分录属性
     * @param entryProp           行程明细属性
     * @param entry               有效行程明细
     */
    private void setValueFromEntry(String tripEntryProp, String entryProp, DynamicObject entry) {
        this.getModel().setValue(tripEntryProp, entry.get(entryProp), 0);
    }

    /**
     * 获取第一条申请金额大于0且有结束日期和到达地的行程明细，找不到则取第一条
     * @return 有效行程明细，没有明细时返回null
     */
    private DynamicObject getHadValueEntry() {
        DynamicObjectCollection entryColl =
                this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("tripentry")
                        .get(0).getDynamicObjectCollection("entryentity");

        if (!entryColl.isEmpty()) {
            // 按照申请金额和结束时间、到达地，找到第一条有值的行程
            for (int i = 0; i < entryColl.size(); i++) {
                DynamicObject entry = entryColl.get(i);
                // All three conditions must hold. A row with amount 200 but no end date is passed
                // over in favour of a later complete row.
                if (entry.getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) > 0
                        && entry.get("trip2enddate") != null
                        && entry.get("trip2to") != null) {
                    return entry;
                }
            }
            // 没有找到有效行程则使用第一条行程
            return entryColl.get(0);
        } else {
            return null;
        }
    }

    /**
     * 将表头属性值赋值给行程分录第一行
     * @param tripEntryProp       行程分录属性
     * @param headProp            表头属性
     */
    private void setValueFromHead(String tripEntryProp, String headProp) {
        // The header value is copied as-is into row 0, including null.
        this.getModel().setValue(tripEntryProp, this.getModel().getValue(headProp), 0);
    }
}
