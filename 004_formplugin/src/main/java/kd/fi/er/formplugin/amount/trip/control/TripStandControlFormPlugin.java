/*
 * Applies trip-standard rules to a trip bill form, working through the "tripentry" trip rows and
 * the "entryentity" detail rows under each trip. On binding it applies the bill setting rules and
 * then the page rules, which show or hide columns of the detail grid by the standard switch, the
 * currency-control setting and the bill's over-standard state. propertyChanged routes each field
 * change by name to recalculations of standard and high-season days, currencies, exchange rates
 * and amounts. The standard switch is cleared and re-read on a company change, and it decides
 * which rules run.
 */
package kd.fi.er.formplugin.amount.trip.control;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.formplugin.amount.trip.control.template.FireRefreshTripStandFormPluginContext;
import kd.fi.er.formplugin.web.tripstandard.BeforeMulSeatgradeF7SelectListener;
import kd.fi.er.formplugin.web.tripstandard.util.TripVehicleStandardUtils;

/**
 * 出差管控标准
 **/
public class TripStandControlFormPlugin extends AbstractTripStandControlFormPlugin {

    /**
     * Callback id for a confirm box. When a box with this id is closed the form closes, whatever
     * button was pressed, because the result is not examined.
     */
    private static final String CLOSECONFIRM = "close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 交通工具
        BasedataEdit mulSeatGrade = (BasedataEdit) this.getView().getControl("mulseatgrade");
        // The listener is added only when the form has the seat-grade control, so layouts without
        // the field skip it.
        if (mulSeatGrade != null) {
            mulSeatGrade.addBeforeF7SelectListener(new BeforeMulSeatgradeF7SelectListener("entryentity", "expenseitem"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        commonAfterCreateNewData();
        if (this.getOpenTripStand()) {
            this.checkDimensionFields();
        }
    }

    private void checkDimensionFields() {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The parent handler runs first. After that this id closes the view, and other ids are
        // left to the parent.
        if (CLOSECONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.commonAfterBindData();

        BillSettingRuleUtil.setFormTitleForPC(this.getBillSettingRuleInfo(), this.getView());
        // 根据单据设置规则设置字段显示名称
        BillSettingRuleUtil.setFieldNameForPC(this.getBillSettingRuleInfo(), this.getView());
        // 根据费控单据单据设置规则设置隐藏字段
        BillSettingRuleUtil.setFieldHidden(this.getBillSettingRuleInfo(), this.getView());
        // 根据费控单据单据设置规则设置必填字段
        BillSettingRuleUtil.setFieldMustInput(this.getBillSettingRuleInfo(), this.getView());
        // 锁定字段
        BillSettingRuleUtil.setFieldLock(this.getBillSettingRuleInfo(), this.getView());
        // Runs after all setting-rule calls, so in this handler its visibility settings on
        // detail-grid columns are applied last.
        this.pageRules();

        // 关联生成时打开表单同步连续出差
        if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
           // Passing -1 makes fixContinuousTripDays recalculate every trip row rather than only
           // the neighbours of one row.
           this.fixContinuousTripDays(-1);
        }
    }

    /**
     * 界面规则
     */
    private void pageRules() {
        // Currency column rules run in every case. Only the over-description column depends on the
        // branch below.
        this.currencyControlPageRule();
        // Example: stdover false and billstatus "B" hides the column. billstatus "A" with one
        // detail whose isover is "1" leaves the choice to the control level.
        if (Boolean.TRUE.equals(this.getModel().getValue("stdover"))) {
            // 标准超支
            this.overDescPageRule();
        } else if (!("A".equals(this.getModel().getValue("billstatus")) || "D".equals(this.getModel().getValue("billstatus"))) || !this.existOverStdEntry()) {
            // 单据状态非A、D或不存在超标明细时隐藏超标说明
            this.hiddenOverDesc();
        } else {
            this.overDescPageRule();
        }

    }

    /**
     * Only hides the column. Nothing happens when the control is not an embedded sub-entry grid.
     */
    private void hiddenOverDesc() {
        Control control = this.getView().getControl("entryentity");
        if (control instanceof EmbedSubEntryGrid) {
            EmbedSubEntryGrid cardEntry = (EmbedSubEntryGrid) control;
            cardEntry.setColumnProperty("overdesc", "vi", Boolean.FALSE);
        }
    }

    /**
     * Returns true if any detail row under any trip row has isover equal to "1".
     */
    private boolean existOverStdEntry() {
        int tripEntryRowCount = this.getModel().getEntryRowCount("tripentry");
        int currentTripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryRowCount; tripEntryIndex ++) {
            // Each trip is made the current row before its detail row count is read, since that
            // count is taken from the current trip.
            this.getModel().setEntryCurrentRowIndex("tripentry", tripEntryIndex);
            int detailEntryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++) {
                if ("1".equals(this.getModel().getValue("isover", detailIndex, tripEntryIndex))) {
                    // The caller's current trip row is restored before both returns, so the scan
                    // leaves the selection unchanged.
                    this.getModel().setEntryCurrentRowIndex("tripentry", currentTripIndex);
                    return true;
                }
            }
        }
        this.getModel().setEntryCurrentRowIndex("tripentry", currentTripIndex);
        return false;
    }

    private void overDescPageRule() {
        // 超标说明列显示/隐藏
        Control control = this.getView().getControl("entryentity");
        if (control instanceof EmbedSubEntryGrid) {
            EmbedSubEntryGrid cardEntry = (EmbedSubEntryGrid) control;
            // The company value is turned into its primary key for the system-parameter lookups.
            Object company = this.getModel().getValue("company");
            // 出差标准或交通工具标准的控制级别为说明控制时显示
            if (ControlMethodEnum.DESC_CONTROL == SystemParamterUtil.getTripStandardControlLevel(ErCommonUtils.getPk(company)) ||
                    (ControlMethodEnum.DESC_CONTROL == SystemParamterUtil.getVehicleStdControlLevel(ErCommonUtils.getPk(company)))) {
                // Shown when either the trip-standard level or the vehicle-standard level is
                // description control. Otherwise it is hidden.
                cardEntry.setColumnProperty("overdesc", "vi", Boolean.TRUE);
            } else {
                cardEntry.setColumnProperty("overdesc", "vi", Boolean.FALSE);
            }
        }
    }

    /**
     * Only ever hides columns, so any column not named in the branch taken keeps the visibility it
     * already had.
     */
    private void currencyControlPageRule() {
        Control control = this.getView().getControl("entryentity");
        if (control instanceof EmbedSubEntryGrid) {
            EmbedSubEntryGrid cardEntry = (EmbedSubEntryGrid) control;
            // 是否启用出差标准
            if (this.getOpenTripStand()) {
                // Example: "2" hides controlamt and entryappamountstd, and "3" hides
                // curcontrolamt. Any other value, null included, hides curcontrolamt,
                // entryappamountstd and stdentrycurrency.
                Object travelCurrencyControl = ErStdConfig.get("TravelCurrencyControl");
                cardEntry.setColumnProperty("entrybudgetmsg", "vi", Boolean.FALSE);
                if ("2".equals(travelCurrencyControl)) {
                    cardEntry.setColumnProperty("controlamt", "vi", Boolean.FALSE);
                    cardEntry.setColumnProperty("entryappamountstd", "vi", Boolean.FALSE);
                } else if ("3".equals(travelCurrencyControl)) {
                    cardEntry.setColumnProperty("curcontrolamt", "vi", Boolean.FALSE);
                } else {
                    cardEntry.setColumnProperty("curcontrolamt", "vi", Boolean.FALSE);
                    cardEntry.setColumnProperty("entryappamountstd", "vi", Boolean.FALSE);
                    cardEntry.setColumnProperty("stdentrycurrency", "vi", Boolean.FALSE);
                }
            } else {
                // 未启用出差标准
                cardEntry.setColumnProperty("controlamt", "vi", Boolean.FALSE);
                cardEntry.setColumnProperty("curcontrolamt", "vi", Boolean.FALSE);
                cardEntry.setColumnProperty("entryappamountstd", "vi", Boolean.FALSE);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // Only the first change in the set is handled. For trip fields rowIndex is the trip row.
        // For detail fields rowIndex is the detail row and parentIndex is its trip row.
        ChangeData changeData = e.getChangeSet()[0];
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        // 公司变化
        if ("company".equals(propName)) {
            // 公司变化，开关置空
            this.setOpenTripStandNull();
            // 更新是否启用标准与用车标准开关信息
            this.setStdControlSystemParam(this.getModel());
            // The switch was cleared and the system parameters reloaded just above, so this reads
            // the value for the new company.
            if (this.getOpenTripStand()) {
                FireRefreshTripStandFormPluginContext fireRefreshTripStandContext = new FireRefreshTripStandFormPluginContext(this.getView());
                fireRefreshTripStandContext.headerFieldChange();
            } else {
                clearTripStand();
            }
            pageRules();
            // The early return skips the per-field switch and the final block for company changes.
            return;
        }
        switch (propName) {
            case "startdate":
            case "enddate":
                Date startDate = (Date) this.getModel().getValue("startdate", rowIndex);
                Date endDate = (Date) this.getModel().getValue("enddate", rowIndex);
                // Nothing is recalculated until both dates of the trip row are filled.
                if (startDate != null && endDate != null) {
                    tripDateChange(this.getView(), rowIndex);
                    // Days are recalculated for the changed trip row, and then the neighbouring
                    // trips are fixed, because continuous trips affect each other's day counts.
                    int tripIndex = rowIndex;
                    this.calStdDayAndHighDayByTrip(tripIndex);
                    // The changed row was handled on the line above, so this only needs its
                    // neighbours.
                    this.fixContinuousTripDays(tripIndex);
                }
                break;
            // 费用项目变化
            case "expenseitem":
                // The standard currency is reset from the expense item unless
                // TravelCurrencyControl is "1". An unset value also triggers the reset.
                if (!"1".equals(ErStdConfig.get("TravelCurrencyControl"))) {
                    this.setStdentryCurrency(this.getModel(), rowIndex, parentIndex);
                }
                // 更新明细中的级别信息
                TripVehicleStandardUtils.refreshSeatGradeByTripExpItemChange(this.getModel(), oldValue, newValue, parentIndex, rowIndex);
                // 重新计算标准天数与旺季天数
                this.calStdDayHighDay(rowIndex, parentIndex);
                break;
            case "to":
                tripToChange(this.getView(), (DynamicObject) newValue, rowIndex);
                if (!"1".equals(ErStdConfig.get("TravelCurrencyControl"))) {
                    // Passes -1 as the detail row and the trip row as parent, unlike the
                    // detail-level calls in this switch.
                    this.setStdentryCurrency(this.getModel(), -1, rowIndex);
                }
                break;
            case "tripentryarea":
                // 出差地区变化重新计算旺季天数
                calHighDay(-1, rowIndex);
                break;
            case "stdentrycurrency":
                // 标准币别变化重新计算汇率
                calStdexchangerate(this.getModel(), oldValue, newValue, rowIndex, parentIndex);
                // Runs after the standard exchange rate has been recalculated, so it sees the new
                // rate.
                calOriStdexchangerate(this.getModel(), rowIndex, parentIndex);
                break;
            case "entrycurrency":
                // 币别变化同步标准币别
                this.setStdentryCurrency(this.getModel(), rowIndex, parentIndex);
                // 重新计算标准币别汇率
                calOriStdexchangerate(this.getModel(), rowIndex, parentIndex);
                break;
            case "controlamt":
            case "stdexchangerate":
                // Either of these inputs changing recomputes the current control amount of the
                // same detail row.
                calCurControlAmt(this.getModel(), rowIndex, parentIndex);
                break;
            case "orientryappamount":
            case "oristdexchangerate":
                // Either of these inputs changing recomputes the standard applied amount of the
                // same detail row.
                calEntryAppAmountStd(this.getModel(), rowIndex, parentIndex);
                break;
            case "caldaycount":
                BigDecimal calDayCount = this.getStdDay(rowIndex, parentIndex);
                // Example: the standard day count is 3 and the user enters 5. If the company
                // parameter forbids raising it, the old value is restored and the high-season
                // check below is skipped.
                if (newValue != null && ((BigDecimal) newValue).compareTo(calDayCount) > 0) {
                    boolean caldaycountchange = SystemParamterUtil.isCalDayCountChange(ErCommonUtils.getPk(this.getModel().getValue("company")));
                    if (!caldaycountchange) {
                        this.getModel().setValue("caldaycount", oldValue, rowIndex, parentIndex);
                        break;
                    }
                }
                BigDecimal highDay = (BigDecimal) this.getModel().getValue("highseasondaycount", rowIndex, parentIndex);
                // Keeps high-season days at or below the new day count. Example: entering 2 while
                // high-season days are 3 lowers them to 2.
                if (newValue != null && ((BigDecimal) newValue).compareTo(highDay) < 0) {
                    this.getModel().setValue("highseasondaycount", newValue, rowIndex, parentIndex);
                }
                break;
            case "highseasondaycount":
                BigDecimal calDay = (BigDecimal) this.getModel().getValue("caldaycount", rowIndex, parentIndex);
                // 旺季天数不能大于标准天数
                if (newValue != null && ((BigDecimal) newValue).compareTo(calDay) > 0) {
                    this.getModel().setValue("highseasondaycount", oldValue, rowIndex, parentIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("旺季天数不允许大于标准天数。","TripHighSeasonStandardUtil_0","fi-er-business", new Object[0]));
                }
                break;
            case "isover":
                // "0" clears the description. Any other value reapplies the column visibility
                // rule.
                if ("0".equals(newValue)) {
                    this.getModel().setValue("overdesc", "", rowIndex, parentIndex);
                } else {
                    overDescPageRule();
                }
                break;
            default:
                break;
        }
        if (this.getOpenTripStand()) {
            if (this.dimensionsChanged(e)) {
            } else if (this.formulaFieldsChanged(e)) {
            } else if (this.controlAmtChanged(e)) {
            }
        }
    }

    /**
     * 连续出差时重新计算行程的标准天数与旺季天数
     * @param currFixTripIndex 当前行程行号，-1 表示重算全部行程
     */
    private void fixContinuousTripDays (int currFixTripIndex) {
        // Recalculates standard and high-season days for trips next to a changed trip, or for all
        // trips when given -1. It does nothing unless trip date control is enabled for the bill's
        // company.
        boolean openTripDateControl = SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(this.getModel().getValue("company")));
        if (!openTripDateControl) {
            // 未启用出差日期控制
            return;
        }
        // 连续出差修正标准天数
        int entryRowCount = this.getModel().getEntryRowCount("tripentry");
        // With a single trip row there are no neighbours to correct.
        if (entryRowCount > 1) {
            if (currFixTripIndex == -1) {
                // 重算全部行程
                for (int i = 0; i < entryRowCount; i++) {
                    this.calStdDayAndHighDayByTrip(i);
                }
            } else {
                // 重算相邻的上一行与下一行行程
                if (currFixTripIndex > 0) {
                    this.calStdDayAndHighDayByTrip(currFixTripIndex - 1);
                }
                if (currFixTripIndex + 1 < entryRowCount) {
                    this.calStdDayAndHighDayByTrip(currFixTripIndex + 1);
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        this.setDetailEntryDefaultVal(e);
    }

    protected void setDetailEntryDefaultVal(AfterAddRowEventArgs e) {
        // Only added detail rows are handled. Trip rows pass through unchanged.
        if ("entryentity".equals(e.getEntryProp().getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                // The standard currency is filled only when the standard is enabled and the field
                // is empty, so an existing value is kept.
                if (this.getOpenTripStand() && this.getModel().getValue("stdentrycurrency", row.getRowIndex(), row.getParentRowIndex()) == null) {
                    this.setStdentryCurrency(this.getModel(), row.getRowIndex(), row.getParentRowIndex());
                }
                // 新增明细后，也需要重新计算下标准天数等数据
                this.calStdDayHighDay(row.getRowIndex(), row.getParentRowIndex());
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // The parent's callback handling runs before the shared one.
        this.commonClientCallBack(e);
    }
}
