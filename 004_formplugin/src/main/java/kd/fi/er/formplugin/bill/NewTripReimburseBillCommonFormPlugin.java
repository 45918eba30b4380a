/*
 * Drives the shared behaviour of the travel reimbursement bill form by reacting to platform
 * lifecycle events and handing nearly all work to inherited service helpers and utility classes.
 * New bills get user, cost center, funding organization and cost organization use mode defaults,
 * while bound bills get their display state, account entries, copy handling and button visibility
 * set. Property changes and row additions and deletions dispatch by field or entry name to
 * recompute linked values such as loan write-offs, payment amounts, currencies and cost centers.
 * Save and submit are cancelled when the organization check fails, and closing clears business
 * change flags on three fields.
 */
package kd.fi.er.formplugin.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.bizinterface.common.account.IAccountInfoService;
import kd.fi.er.business.bizinterface.common.account.ITripReimburseAccountService;
import kd.fi.er.business.bizinterface.common.billingpool.IBillingPoolService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ITripCostOrgService;
import kd.fi.er.business.bizinterface.common.reimburse.IReimburseService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripReimburseBillService;
import kd.fi.er.business.bizinterface.common.user.IUserInfoService;
import kd.fi.er.business.bizinterface.common.writeoffmoney.IClearLoanService;
import kd.fi.er.business.bizinterface.dto.CheckResult;
import kd.fi.er.business.businessutil.CardFlexUtil;
import kd.fi.er.business.businessutil.PrintUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.UnRepaymentAmountUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.daily.web.ReceiveEntryPlugin;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.fi.er.formplugin.util.DataCopyUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅报销单公共基类表单插件
 *
 */
@SuppressWarnings("unchecked")
public final class NewTripReimburseBillCommonFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener,
        ITripReimburseAccountService, ITripReimburseBillService, ICostOrgService, IAccountInfoService,
        IReimburseService, IUserInfoService, IClearLoanService, ITripCostOrgService, IBillingPoolService {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Sets up the account and organization pickers for the view; this plugin itself is passed
        // to beforeShowApplier, and closedCallBack handles the er_changeapplier result.
        this.setAccountFieldF7(this.getView());
        setAccountFieldMultiSelect(this.getView());
        this.setOrgMultiSelect(this.getView());
        beforeShowApplier(this.getView(), this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults the new bill from the current user, then fills the cost center and the funding
        // organization; false here is the same flag that afterBindData passes as true for status A
        // or D.
        this.setUserInfo(this.getView(), RequestContext.get().getCurrUserId());
        this.initCostCenter(this.getView());
        this.setFundingOrg(this.getView(), false);
        // 设置费用承担组织使用模式
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel());
    }

    @Override
    public void afterLoadData(EventObject e) {
        this.enableOrireceiveAmount(this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        String billStatus = (String) this.getModel().getValue("billStatus");
        this.setLoanCheckType(this.getView());
        // Only bills whose billStatus is A or D have their funding organization reset with the
        // true flag; every other status keeps the stored value.
        if (ErBillStatusEnum.A.toString().equals(billStatus)
                || ErBillStatusEnum.D.toString().equals(billStatus)) {
            // 非提交状态重置承担单位
            this.setFundingOrg(this.getView(), true);
        }
        this.setOrgMustInput(this.getView());
        this.collapseClearLoanFlex(this.getView());

        CommonServiceHelper.getDeductibleTaxShowType(this.getModel(), this.getView());

        // 设置复制数据
        if (FormOperateUtil.isCopyOperate(e)
                && StringUtils.equalsIgnoreCase((String) this.getModel().getValue("billstatus"), "A"))
        {
            DataCopyUtils.handleData(this.getModel(), this.getView());
            // 清空复制后的分录数据
            this.clearEntryAfterCopyData(this.getModel());
        }

        // 初始化冲销支付表
        initAccountEntry(this.getView());

        // Payee limits, the source status and the invoice number extension are applied after the
        // account entries are initialized.
        PayeeServiceHelper.viewStorageLimits(this.getView());
        CoreBaseBillServiceHelper.setFromStatus(this);
        setInvoicenoExt(this.getView());

        CoreBaseBillServiceHelper.setValueVhc(this.getModel());

        // 设置页面费用承担方式显示框
        setExpenseAssumeShowTypes(this.getModel());

        // 设置申请人信用等级
        setUserCreditLevel(this.getView());
        // 启用费用承担方式修改
        enableAlterCostOrgInfo(this.getModel());
        // 设置费用承担组织使用模式
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel());

        // 实际付款金额 - 根据相关设置动态显示提示信息
        AmountChangeUtil.showPayAmountLable(this.getModel(), this.getControl("totalencashamountlabel"), "encashamount");
        // 设置单据编号、事由显示格式
        CardFlexUtil.setShowAbstract(this.getView());

        // 单据池按钮可见性
        this.setBillingPoolBtnVisble(this.getView());
        // Account field visibility is set last; it is recomputed whenever accountcurrency or
        // iscurrency changes.
        this.setVisibleofAccountFields(this.getView());
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Runs on the copied data; the separate clearing of copied entries in afterBindData also
        // checks the status before acting.
        DataCopyUtils.processAccountEntryafterCopyBill(this.getModel(), this.getView());
        // 清除限额信息
        PayeeServiceHelper.clearLimitInfo(this.getModel());
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        // Only new accountentry rows get default values; entryentity and every other entry need no
        // extra work when a row is added.
        switch (entryName) {
            case "accountentry":
                this.setDefaultValue(this.getView(), e);
                break;
            case "entryentity":
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        // Runs before the rows are removed, so the row indexes still point at the rows about to be
        // deleted and their linked data can still be reached.
        switch (name) {
            case "clearloanentry":
                this.checkDeleteLoanEntry(this.getView());
                break;
            // tripentry and entryentity share one handler, which receives the entry name together
            // with the indexes of the rows being deleted.
            case "tripentry":
            case "entryentity": // 报销信息
                this.deteleTravelInvoiceByDetail(this.getView(), name, e.getRowIndexs());
                break;
            case "writeoffapply":
                // The allowdeleteinvoice flag is put in the page cache as true before
                // tripReimburseDelWriteOffApply runs, and this class never clears it.
                this.getView().getPageCache().put("allowdeleteinvoice", "true");
                CommonServiceHelper.tripReimburseDelWriteOffApply(this.getModel(), this.getView(), e.getRowIndexs());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        // Recalculations run here rather than in beforeDeleteRow, after the rows are already gone
        // from the model.
        switch (entryName) {
            case "entryentity":
                break;
            case "accountentry":
                // 银行账户明细
                AmountChangeUtil.handleDiiff(this.getModel(), "accountentry",
                        "receiveamount", "orireceiveamount", "accexchangerate", "currency");
                break;
            // 删除核销明细，联动修改可冲销金额
            case "clearloanentry":
                AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), (String) this.getModel().getValue(
                        "loanchecktype"));
                break;
            // 删除行程明细，联动刷新借款核销与付款金额
            case "tripentry":
                // Loan write-off entries are refreshed before the payment amount, both using the
                // loan check type read from the model.
                AmountChangeUtil.loanClearEntryChange(this.getView(), model, this.getLoanCheckType(model));
                AmountChangeUtil.refreshPayAmount(this.getView(), model, this.getLoanCheckType(model));
                break;
            default:
                break;
        }
    }

    /**
     * 属性改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Every case reads this first element, directly or through valueSet[0]; the company and
        // costcompany cases also hand the whole change set to refreshCurrency.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        int parentIndex = changeData.getParentRowIndex();

        switch (propName) {
            case "accountcurrency":
                this.accontCurrencyChange(view, e);
                this.setVisibleofAccountFields(getView());
                break;
            case "accexchangerate":// 核销金额汇率
                AmountChangeUtil.accExchangeRateChange(newValue, rowIndex, model, this.getView());
                break;
            case "orireceiveamount":// 冲销金额
                AmountChangeUtil.orireceiveamountChange(newValue, rowIndex, model);
                break;
            case "encashamount":
                // 修改实际付款金额
                Object checkType = this.getModel().getValue("loanchecktype");
                // A null loanchecktype is treated as "1" for this refresh.
                String loanCheckType = checkType == null ? "1" : checkType.toString();
                AmountChangeUtil.refreshReceiveAmount(this.getView(), model, (BigDecimal) newValue, loanCheckType);
                AmountChangeUtil.showPayAmountLable(model, this.getControl("totalencashamountlabel"), "encashamount");

                // Header notpayamount and payamount are taken from the accountentry columns only
                // after refreshReceiveAmount has run, so they follow the new encashment amount.
                BigDecimal totalNotPayAmount = AmountUtils.getEntryAmount(model,
                        "accountentry", "accnotpayamount");
                BigDecimal totalPayedAmount = AmountUtils.getEntryAmount(model,
                        "accountentry", "accpayedamount");
                model.setValue("notpayamount", totalNotPayAmount);
                model.setValue("payamount", totalPayedAmount);
                break;
            // 修改币别汇率（明细层级）
            case "entrycurrency":
                this.setDetailExchangeRateByCurrency(this.getView(), propName, changeData);
                break;
            case "payer":// 根据付款人设置账户信息
                this.setAccountInfoByPayer(this.getView(), (DynamicObject) newValue, rowIndex);
                break;
            case "applier":
                // Clearing the applier returns at once, leaving loan entries, write-off applies
                // and account entries as they were.
                if (newValue == null) {
                    return;
                }

                // 清除借款核销明细
                this.deleteLoanEntryByParam(this.getView(), Arrays.asList("0", "1"));

                // 删除原申请单的预付分摊信息
                deleteWriteOffApply(this.getModel(), ErCommonUtils.getPk(newValue));
                TripBillTravelerUtils.initGetTravelerDefaultValue(this.getModel());

                // 切换申请人重新加载冲销支付
                CoreBaseBillServiceHelper.changeAccountEntry(this.getModel(), ErCommonUtils.getPk(newValue));

                this.setUserCreditLevel(this.getView());
                break;
            case "org":
                // 清除借款核销明细
                this.deleteLoanEntryByParam(this.getView(), Collections.singletonList("2"));

                // 根据部门带出公司
                Long newCompanyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(newValue));
                this.resetTraveler(this.getModel(), newCompanyId);
                model.setValue("company", newCompanyId);
                break;
            case "company":
                // Both the previous and the new company are handed to delTripItemByExpenseItem at
                // the end of this case.
                this.checkTripType(this.getView());
                CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
                DailyBillServiceHelper.refreshCurrency(this.getView(), valueSet);
                CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel());
                CommonServiceHelper.getDeductibleTaxShowType(this.getModel(), this.getView());

                this.setLoanCheckType(this.getView());
                this.enableAlterCostOrgInfo(this.getModel());
                this.delTripItemByExpenseItem(this.getModel(), oldValue, (DynamicObject) newValue);
                break;
            case "costdept":
                costDeptChange(this.getView(), (DynamicObject) newValue);
                break;
            case "costcompany":
                // An empty cost company is refused by writing the old value back, and every
                // follow-up step in this case is skipped.
                if (newValue == null) {
                    // 不允许置空，如果选择了空，默认选之前的值
                    this.getModel().setValue(propName, valueSet[0].getOldValue());
                    break;
                }
                // 清除借款核销明细
                deleteLoanEntryByParam(this.getView(), Collections.singletonList("1"));
                this.setFundingOrg(this.getView(), false);
                DailyBillServiceHelper.refreshCurrency(this.getView(), valueSet);
                ErCostCenterUtil.headCostCompanyChange((DynamicObject) newValue, this.getView());
                cotsCompanyChange(this.getView(), (DynamicObject) newValue);
                this.setBillingPoolBtnVisble(this.getView());
                break;
            case "entrycostdept":
                // The header costdept view is refreshed after the entry department changes, then
                // the row's cost company and its expense item check follow.
                this.entryCostDeptChange(this.getModel(), (DynamicObject) newValue, rowIndex);
                this.getView().updateView("costdept");
                this.setEntryCostCompany(this.getView(), (DynamicObject) newValue, rowIndex);
                // 费用归属部门切换，费用项目校验
                TempCheckExpenseItemUtils.checkExpenseItemTrip((DynamicObject) newValue, this.getModel(), this.getView(),
                        rowIndex);
                break;
            case "entrycostcompany":
                this.entryCostCompany(this.getModel(), (DynamicObject) newValue, rowIndex);
                ErCostCenterUtil.entryCostCompanyChange(this.getView());
                break;
            case "tripexpenseitem":
                this.setDiscription(this.getView());
                break;
            case "headexpenseitem":
                this.setDiscription(this.getView());
                break;
            case "istravelers":
                TripBillTravelerUtils.initGetTravelerDefaultValue(this.getModel());
                break;
            case "iscurrency":
                // 【单据币种】
                this.setCurrencyNoCurrency(this.getView(), (Boolean) newValue);
                this.setAccountCurrencyByIsCurrency(getView());
                this.setVisibleofAccountFields(getView());
                break;
            case "payeraccount":
                ReceiveEntryPlugin.refreshPayerAcount(model, rowIndex, newValue);
                break;
            case "vehicles":// 用车对象改变时，联动刷新用车相关分录
                CoreBaseBillServiceHelper.refreshVehicleRelateEntry(this.getModel(), (String) newValue, rowIndex);
                CoreBaseBillServiceHelper.setValueVhc(this.getModel());
                break;
            case "std_costcenter":// 成本中心，仅末级时联动
                // Only a non-null leaf cost center triggers the linkage; picking a non-leaf node
                // changes nothing else.
                if (newValue != null && ErCostCenterUtil.isLeafCostCenter(newValue)) {
                    ErCostCenterUtil.costCenterChangeForTrip(getView(), newValue);
                }
                break;
            case "std_entrycostcenter": // 报销明细成本中心
                ErCostCenterUtil.costEntryCenterChangeForTripPC(getView(), newValue, rowIndex);
                break;
            case "travelcostcenter": // 差旅明细成本中心
                // Both the changed row and its parent row index are passed, so the handler can
                // locate the row under its parent.
                ErCostCenterUtil.travelEntryCostCenterChangeForPC(getView(), newValue, rowIndex, parentIndex);
                break;
            case "itemreasonfortransferout":// 修改转出原因
                // Invoice reasons are passed with the row and parent row index from the change
                // set, so the matching invoice row is updated.
                OffsetUtils.updateInvoiceOutReason(valueSet[0].getRowIndex(), parentIndex,
                        (String) valueSet[0].getNewValue(), this.getView());
                break;
            case "itemnodeductionreason":// 修改不抵扣原因
                OffsetUtils.updateInvoiceNoDeductionReason(valueSet[0].getRowIndex(), parentIndex,
                        (String) valueSet[0].getNewValue(), this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * 操作开始前执行事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "printpreview":
                PrintUtil.setPrintOpParamter(operate);
                break;
            case "save":
            case "submit":
                // 保存、提交时校验单据上的组织
                CheckResult checkResult = this.checkOrgOnsubmit(this.getModel().getDataEntity());

                // A failed organization check on save or submit cancels the operation; the
                // attachment count and unrepayment steps below still run for every operation,
                // cancelled or not.
                if (checkResult.isFail()) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

        AttachmentCountUtils.setAttachmentCount(operate, this.getModel(), this.getView());
        UnRepaymentAmountUtil.setUnrepaymentAmountAndBillPayerAmount(this.getView(), operate);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the er_changeapplier callback is handled; any other action id is ignored.
        switch (actionId) {
            case "er_changeapplier": // 选择申请人界面回调
                this.chooseApplierCloseCallBack(this.getView(), this, event);
                break;
            default:
                break;
        }
    }

    /**
     * 关闭前事件，清除部分字段的业务修改标记
     *
     * @param e 关闭事件
     */
    @SuppressWarnings("deprecation")
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        // Properties missing from this bill's entity type are skipped by the null check; for the
        // rest the bizChanged flag at the property's ordinal is cleared, so these three fields do
        // not count as user edits on close.
        for (String propKey : Arrays.asList("abovequotaemp", "abovequotadept", "unrepaymentamount")) {
            IDataEntityProperty property = properties.get(propKey);
            if (property != null) {
                dataEntityState.setBizChanged(property.getOrdinal(), false);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // collapsetrip collapses the trip cards after the operation, the same as the
        // bar_collapsetrip toolbar item in itemClick.
        switch (key) {
            case "collapsetrip":
                CardFlexUtil.setCollapse(this.getView(), true);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // bar_collapsetrip collapses the trip cards and showalltrip expands them, both through
        // CardFlexUtil.setCollapse.
        switch (key) {
            case "bar_collapsetrip":
                CardFlexUtil.setCollapse(this.getView(), true);
                break;
            case "showalltrip":
                CardFlexUtil.setCollapse(this.getView(), false);
                break;
            default:
                break;
        }
    }

}
