/*
 * Drives the contract bill's edit form by reacting to platform lifecycle, field, operation and row
 * events, with most of the calculation and validation delegated to ContractUtil and the amount
 * helpers. Creating or binding a bill first loads the write-off type from a company parameter.
 * After binding, a pushed bill gets its change type, signing party and write-off amounts filled
 * in, and the project and term panels are collapsed or expanded. propertyChanged keeps derived
 * fields in step: header totals from expense rows, local amounts from original-currency amounts,
 * row expense amounts from the pro-rata amount, and the exchange rate when the currency changes.
 * Operation hooks block actions on frozen bills and check prerequisites for public reimbursement
 * through downstream-bill lookups. Row hooks recompute totals and refuse to delete rows a change
 * bill received from its source bill.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;
import kd.fi.er.model.EntityInfo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 合同单 编辑插件
 **/

public class ContractBillEdit extends AbstractBillPlugIn implements ClickListener, ICloseCallBack, HyperLinkClickListener {
    /**
     * Wires up the form's listeners. click only acts on "contractsconn", and the hyperlink
     * listeners on the project and expense grids route to hyperLinkClick. The contract-party F7
     * filter is also set up here, so it is in place before any party lookup is opened.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"contractsconn","wbsrcbillno"});
        // 项目使用情况中添加 超链接字段事件
        EntryGrid entryGrid = this.getControl("projectentryentity");
        // getControl can return nothing when the layout has no such grid. The isEmpty guard then
        // skips registration instead of failing.
        if (!ObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addHyperClickListener(this);
        }
        // 费用明细中添加 超链接字段事件
        EntryGrid expentryGrid = this.getControl("expenseentryentity");
        if (!ObjectUtils.isEmpty(expentryGrid)) {
            expentryGrid.addHyperClickListener(this);
        }
        ContractUtil.setContractPartF7Filter(this.getModel(),this.getView());

    }

    /**
     * Runs only for a newly created bill: ContractUtil fills the currency and default party, and
     * then the write-off type is loaded. beforeBindData repeats the write-off step for every bind.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ContractUtil.setCurrency(this.getModel());
        ContractUtil.setDefaultParty(this.getView());
        //设置冲销类型
        setWriteOffType();
    }

    /**
     * Reads the company's "er010" parameter, keyed by the company's primary key, and writes it to
     * writeofftype. The projectwriteoffamount case of propertyChanged compares this value with "2"
     * to decide whether original-currency write-off amounts follow.
     */
    private void setWriteOffType() {
        //按公司取冲销类型参数
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        String writeType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "er010");
        this.getModel().setValue("writeofftype", writeType);
    }

    /**
     * Returns the raw writeofftype value that setWriteOffType stored, without any defaulting.
     */
    private String getWriteOffType() {
        return (String) this.getModel().getValue("writeofftype");
    }


    /**
     * Adjusts a bound bill in fixed steps: the change type for pushed change bills, the signing
     * party from the project rows, the dirty flag, panel collapse, write-off amounts, and finally
     * date and framework-contract controls.
     */
    @Override
    @SdkDeprecated
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView view = getView();
        ContractUtil.refreshHeadContacts(this.getView(), e);
        // The change operation key comes from the parent page's cache under "changeoOpType". It
        // falls back to "bar_changea" when there is no parent view, the parent has no page cache,
        // or the cached value is blank.
        String opType = "";
        IFormView parentview = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentview != null) {
            if (parentview.getPageCache() != null) {
                opType = parentview.getPageCache().get("changeoOpType");
            }
        }
        if (StringUtils.isBlank(opType)) {
            opType = "bar_changea";
        }
        IDataModel model = this.getModel();
        // The dirty flag is captured before the automatic writes below, so the block at the end
        // can restore it. Without that, merely opening a pushed bill would leave it looking
        // edited.
        boolean dataChanged = model.getDataChanged();
        Boolean isPush = model.getDataEntity().getDataEntityState().isPushChanged();
        String detailType = (String) model.getValue("detailtype");
        // Only a bill created by push whose detailtype is biztype_changebill gets a change type.
        // For example, "bar_changed" and "bar_changed_frame" both map to "D". Types "A" and "C"
        // also clear the expected expense amounts, while "B" and "D" keep them.
        if (isPush && detailType.equalsIgnoreCase("biztype_changebill")) {
            switch (opType) {
                case "bar_changea":
                    model.setValue("changetype", "A");
                    // 清空原预计费用金额
                    ContractUtil.clearExpAmount(model, view);
                    break;
                case "bar_changeb":
                    model.setValue("changetype", "B");
                    break;
                case "bar_changec":
                    model.setValue("changetype", "C");
                    // 清空原预计费用金额
                    ContractUtil.clearExpAmount(model, view);
                    break;

                case "bar_changed":
                case "bar_changed_frame":
                    model.setValue("changetype", "D");
                    break;
                default:
                    break;
            }
        }
        // 下推时若签约方为空，用项目第一行的单位作为签约方和乙方
        if (isPush && getModel().getEntryRowCount("projectentryentity") > 0) {
            DynamicObject unit = (DynamicObject) this.getModel().getValue("projectwunit", 0);
            String projectwtype = (String) this.getModel().getValue("projectwtype", 0);
            if (null != unit) {
                DynamicObjectCollection partycoll = this.getModel().getDataEntity(Boolean.TRUE.booleanValue()).getDynamicObjectCollection("contractpartyentry");
                // Collecting the filled rows into a set and testing for size zero means "no party
                // row has a party chosen".
                Set<DynamicObject> collect = partycoll.stream().filter(v -> v.getDynamicObject("contractparty") != null).collect(Collectors.toSet());
                if (collect.size() == 0) {
                    // 设置签约方及乙方
                    for (int i = 0; i < partycoll.size(); i++) {
                        DynamicObject partyObj = partycoll.get(i);
                        if ("1".equals(partyObj.getString("signcontract"))) {
                            this.getModel().setValue("contractparty", unit, i);
                            this.getModel().setValue("partytype", projectwtype, i);
                            this.getModel().setValue("partb", unit);
                            this.getModel().setValue("partbtype", projectwtype);
                            break;
                        }
                    }
                }

            }
        }
        // The flag is reset only when it was clean before. A bill that was already dirty stays
        // dirty, and an unchanged bill is not marked as edited by the automatic fills above.
        if (!dataChanged) {
            model.setDataChanged(dataChanged);
        }
        // The project panel collapses when there are no project rows. The term panel below follows
        // the same rule based on the termentry row count.
        AdvContainer projectContainer = (AdvContainer) this.getControl("advconapproject");
        int entryRowCount = this.getModel().getEntryRowCount("projectentryentity");
        if (entryRowCount < 1) {
            projectContainer.setCollapse(true);
        } else {
            projectContainer.setCollapse(false);
        }
        int itemRowCount = this.getModel().getEntryRowCount("termentry");
        AdvContainer advconap32 = (AdvContainer) view.getControl("advconap32");
        if (itemRowCount > 0) {
            advconap32.setCollapse(false);
        } else {
            advconap32.setCollapse(true);
        }
        // 下推的项目数据，计算已冲销金额、已冲销金额本位币
        if (isPush &&  !detailType.equals("biztype_stopbill")) {
            ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
        }
        // 根据开始日期控制结束日期
        ContractUtil.controlEndDate(model, model.getValue("startdate"), (DateEdit) this.getControl("enddate"));
        //根据“是否框架合同”刷新相关字段
        ContractUtil.setFrameworkcontractChange(model, getView(), (Boolean) getModel().getValue("frameworkcontract"));
        //控制变更日期字段
        ContractUtil.controlEndDate(model, model.getValue("signdate"), (DateEdit) this.getControl("changedate"));
    }

    /**
     * The event source is cast to TextEdit to read its key. "contractsconn" starts the
     * "selectcontracts" operation, and afterDoOperation then copies the chosen contracts into the
     * header via setHeadConnContracts.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = ((TextEdit) e.getSource()).getKey();
        switch (key) {
            case "contractsconn":
                getView().invokeOperation("selectcontracts");
                break;
        }
    }

    /**
     * Only the first entry of the change set is read, so for a batch change only the first row's
     * index and values are used. Many cases write fields that have their own case further down.
     * For example, currexpenseamount writes expnotpayamount, that case re-sums notpayamount, and
     * the notpayamount case recomputes availableamount.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        int rowIndex = valueSet[0].getRowIndex();
        Object oldValue = valueSet[0].getOldValue();
        Object newValue = valueSet[0].getNewValue();

        boolean isCountByExpense = true;
        IDataModel model = this.getModel();
        // These two are declared outside the switch so the paypercent and prorataamount cases can
        // both reuse them.
        BigDecimal paypercent = BigDecimal.ZERO;
        BigDecimal expenseamount = BigDecimal.ZERO;
        switch (propName) {
            case "frameworkcontract":
                ContractUtil.setFrameworkcontractChange(model, getView(), (Boolean) newValue);
                break;
            // The new local amount is copied into the same row's expnotpayamount. The header
            // original-currency totals are then re-summed, and write-off amounts are refreshed
            // against the new amount.
            case "currexpenseamount":
                model.setValue("expnotpayamount", newValue, rowIndex);
                sumBillAmount(model);
                //刷新已冲销金额、已冲销金额(本位币)
                ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            //表头：原币未还款金额变化
            case "orinotpayamount":
                //表头部分金额
                BigDecimal amount = (BigDecimal) newValue;
                //获取汇率,汇率类型
                BigDecimal changerate = (BigDecimal) model.getValue("changerate");
                DynamicObject currency = ((DynamicObject) model.getValue("currency"));
                // The local not-paid amount is rounded to the header currency's amount precision
                // and converted with the header rate and quote type by
                // AmountUtils.getCurrencyAmount.
                int amtprecision = currency.getInt("amtprecision");
                String expquotetype = (String) model.getValue("quotetype");
                //计算(本币)未还款金额
                BigDecimal currNotPayAmount = AmountUtils.getCurrencyAmount(amount, changerate, amtprecision, expquotetype);
                //赋值(本币)未还款金额
                model.setValue("notpayamount", currNotPayAmount);
                //oriavailableamount = 原币未还款金额 - orinonpayamount
                BigDecimal orinonpayAmount = (BigDecimal) model.getValue("orinonpayamount");
                // Available original amount is not-paid minus orinonpayamount. For example, 1000
                // minus 200 gives 800.
                model.setValue("oriavailableamount", amount.subtract(orinonpayAmount));
                break;
            // The header notpayamount is the column sum over all expense rows. For example, rows
            // of 300 and 450 give 750.
            case "expnotpayamount":
                //表体合计汇总到表头未还款金额
                getModel().setValue("notpayamount", AmountUtils.getEntryAmount(getModel(), "expenseentryentity", "expnotpayamount"));
                break;
            case "billtaxamount":
                ContractUtil.refreshOriginalAmount(this.getModel(), this.getView());
                break;
            // Changing the party refreshes that row's phone number and removes project rows tied
            // to the previous party, whose value is taken from the change set. partb is then
            // redrawn so the header shows the current signing party.
            case "contractparty":
                ContractUtil.setTel(this.getModel(), rowIndex);
                // 关联的项目使用情况信息删除
                ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), this.getModel());
                this.getView().updateView("partb");
                break;
            // Clearing the linked-contracts text also clears the contractrelation entry. A
            // non-empty value leaves the entry untouched.
            case  "contractsconn":
                if (org.apache.commons.lang.StringUtils.isEmpty((String) newValue)) {
                    this.getModel().deleteEntryData("contractrelation");
                }
                break;
            // Changing a party row's type clears its phone number and removes project rows tied to
            // the old type value.
            case "partytype":
                ContractUtil.clearTel(this.getModel(), rowIndex);
                // 关联的项目使用情况信息删除
                ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), this.getModel());
                break;
            case "changetype":
                // Apply bills leave the expense rows alone whatever the change type is.
                if(model.getValue("detailtype").equals("biztype_applybill")){
                    return ;
                }
                int expcount = model.getEntryRowCount("expenseentryentity");
                // "C" is the only change type that keeps every expense row.
                if (newValue.equals("C") || newValue.equals("C")) {
                    break;
                }
                // Rows whose itemfrom is "0" are deleted, walking from the last index down so each
                // deletion leaves the indexes still to visit unchanged. For example, rows marked
                // 1, 0, 1, 0 lose index 3 and then index 1, leaving the two "1" rows.
                for (int i = expcount - 1; i >= 0; i--) {
                    if (model.getValue("itemfrom", i).equals("0")) {
                        model.deleteEntryRow("expenseentryentity", i);
                    }
                }
                break;
            // The write-off amounts are refreshed first, and then the original amount is copied
            // into the same row's oriexpnotpayamount.
            case "expenseamount":
                ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
                model.setValue("oriexpnotpayamount", newValue, rowIndex);
                break;
            // Recomputes only the changed project row's local-currency write-off amount.
            case "oriprojectwriteoffamount":
                ContractUtil.refreshWriteOffCurrAmount(this.getModel(), rowIndex, getView());
                break;
            // Copies the header currency into contractcurrency. The paypercent and prorataamount
            // cases take their rounding precision from contractcurrency.
            case "iscurrency":
                this.getModel().setValue("contractcurrency", this.getModel().getValue("currency"));
                break;
            case "startdate":
                // 根据开始日期控制结束日期可编辑性
                ContractUtil.controlEndDate(this.getModel(), newValue, (DateEdit) this.getControl("enddate"));
                break;
            case "changedate":
                // The sign date is read from the stored bill, while the change date comes from the
                // change set.
                Date signdate = this.getModel().getDataEntity().getDate("signdate");
                Date changedate = (Date)newValue;
                // The date is only warned about; the change is kept. Both dates must be filled for
                // the comparison.
                if(changedate != null && signdate != null && changedate.before(signdate)){
                    this.getView().showTipNotification(ResManager.loadKDString("\u53d8\u66f4\u65e5\u671f\u4e0d\u80fd\u65e9\u4e8e\u7b7e\u8ba2\u65e5\u671f\u3002", "ContractUtil_38", "fi-er-business", new Object[0]));
                }
                break;
            // When expense rows exist and ContractUtil.checkExpenseItem returns false for the
            // changed row, that row's expense item is cleared.
            case "entrycostcompany":
                int entryRowCount = getModel().getEntryRowCount("expenseentryentity");
                if (0 < entryRowCount && !ContractUtil.checkExpenseItem(getModel(), getView(), rowIndex)) {
                    getModel().setValue("expenseitem", null, rowIndex);
                }
                break;
            case "projectwriteoffamount":
                //冲销类型等于2时，同步原币已冲销金额
                String writeType = getWriteOffType();
                // The original-currency write-off amount follows the local amount only when the
                // write-off type is "2". Under any other type the two are kept separately.
                if (writeType.equals("2")) {
                    ContractUtil.changeOriWriteOffAmount((BigDecimal) newValue, rowIndex, model);
                }
                break;
            // Re-derives the original amounts through refreshOriginalAmount, the same path used
            // for tax-amount changes.
            case "orientryamount":
                ContractUtil.refreshOriginalAmount(getModel(), getView());
                break;
            case "expebalanceamount":
                // 表体余额合计赋值给表头余额
                model.setValue("balanceamount", AmountUtils.getEntryAmount(getModel(), "expenseentryentity", "expebalanceamount"));
                break;
            // Both the write-off amounts and the original amounts are recomputed, in that order.
            case "contractamount":
                // 重新计算冲销金额及原币金额
                ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
                ContractUtil.refreshOriginalAmount(getModel(), getView());
                break;
            case "signdate":
                // 签订日期同步到业务日期
                if (newValue != null) {
                    model.setValue("bizdate",newValue);
                }
                break;
            // Switching the pro-rata mode zeroes the header pro-rata amount and tax amount first.
            // With no expense rows it returns after that, and otherwise every row's percentage is
            // set to zero.
            case "paybyrata":
                // 将按比例金额置为0
                model.setValue("prorataamount", BigDecimal.ZERO);
                model.setValue("proratataxamount", BigDecimal.ZERO);
                DynamicObjectCollection entryEntitys = model.getEntryEntity("expenseentryentity");
                if (entryEntitys.size() == 0) {
                    return;
                }
                // 将表体百分比全部置为0
                for (int i = 0; i < entryEntitys.size(); i++) {
                    model.setValue("paypercent", BigDecimal.ZERO, i);
                }
                break;
            // For example, a pro-rata amount of 100.05 and a percentage of 50 give 5002.5 / 100 =
            // 50.025. With precision 2 and HALF_EVEN rounding this becomes 50.02, because the kept
            // digit 2 is even.
            case "paypercent":
                // 费用金额 = 按比例金额 * 百分比 / 100
                int entryPrecision = ((DynamicObject) model.getValue("contractcurrency")).getInt("amtprecision");
                paypercent = (BigDecimal) newValue;
                BigDecimal prorataamount = (BigDecimal) model.getValue("prorataamount");
                expenseamount = prorataamount.multiply(paypercent).divide(BigDecimal.valueOf(100), entryPrecision, RoundingMode.HALF_EVEN);
                model.setValue("expenseamount", expenseamount, rowIndex);
                break;
            // Each row's percentage is read straight from the entry collection and the same
            // formula is applied again. For example, 2000 with rows of 30 and 70 percent gives
            // 600.00 and 1400.00.
            case "prorataamount":
                // 按比例金额变化时重算各行费用金额
                DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
                if (entryEntity.size() == 0) {
                    return;
                }
                int precision = ((DynamicObject) model.getValue("contractcurrency")).getInt("amtprecision");
                for (int i = 0; i < entryEntity.size(); i++) {
                    paypercent = (BigDecimal) entryEntity.get(i).get("paypercent");
                    expenseamount = ((BigDecimal) model.getValue("prorataamount")).multiply(paypercent).divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_EVEN);
                    model.setValue("expenseamount", expenseamount, i);
                }
                break;
            // Available amount is not-paid minus nonpayamount. For example, 750 minus 100 gives
            // 650.
            case "notpayamount":
                // availableamount = 未还款金额 - nonpayamount
                BigDecimal notpayamount = (BigDecimal) newValue;
                BigDecimal nonpayAmount = (BigDecimal)model.getValue("nonpayamount");
                model.setValue("availableamount", notpayamount.subtract(nonpayAmount));
                break;
            case "std_entrycostcenter":
                // The cost-center helper is called only when a value is present.
                if (newValue != null && newValue != "") {
                    ErCostCenterUtil.costEntryCenterChangeContractForPC(getView(), newValue, rowIndex);
                }
                break;
            // Nothing happens while contractcurrency is empty. Otherwise the current rate for the
            // contract currency is looked up, and changerate and quotetype are each overwritten
            // only when the returned map holds a non-null entry, so a missing rate keeps the
            // previous value.
            case "currency":
                // 币种变化时同步汇率和报价方式
                Object contractcurrency = model.getValue("contractcurrency");
                if (contractcurrency == null) {
                    return;
                }
                long controlCurrencyId = ErCommonUtils.getPk(contractcurrency);
                Map<String, Object> currentExchangeRateMap = AmountChangeUtil.getCurrentEntryExchangeRate(controlCurrencyId, model);

                if (currentExchangeRateMap != null &&
                        currentExchangeRateMap.containsKey("exchangeRate") &&
                        currentExchangeRateMap.get("exchangeRate") != null) {
                    model.setValue("changerate", currentExchangeRateMap.get("exchangeRate"));
                }
                if (currentExchangeRateMap != null &&
                        currentExchangeRateMap.containsKey("quoteType") &&
                        currentExchangeRateMap.get("quoteType") != null) {
                    model.setValue("quotetype", currentExchangeRateMap.get("quoteType"));
                }
                break;
            case "oriapplyamount":
                break;
        }
    }

    /**
     * 按原币费用金额合计刷新表头原币金额
     */
    private void sumBillAmount(IDataModel dataModel) {

        // All three header original amounts receive the same sum. For example, expense rows of 100
        // and 200 set each of them to 300. This runs after currexpenseamount changes and after
        // expense rows are deleted.
        BigDecimal expenseamount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expenseamount");
        dataModel.setValue("oribalanceamount", expenseamount);
        dataModel.setValue("oricanloanamount", expenseamount);
        dataModel.setValue("orinotpayamount", expenseamount);
    }

    /**
     * The freeze check runs first for every operation, using a one-element list holding the
     * current bill status.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((FormOperate) e.getSource()).getOperateKey();
        String opName = ((FormOperate) e.getSource()).getOperateName().toString();
        List<String> status = new ArrayList<>();
        status.add((String) this.getModel().getValue("billstatus"));
        // When the status is frozen and the operation is one that freezing blocks, the operation
        // is cancelled and a tip is shown. The method does not return here, so the operation's own
        // case in the switch below still runs.
        if (ContractUtil.isFrozen(status) && ContractUtil.isFrozenOp(key)) {
            e.setCancel(true);
            getView().showTipNotification(String.format(ResManager.loadKDString("\u5355\u636e\u5904\u4e8e\u51bb\u7ed3\u72b6\u6001\uff0c\u65e0\u6cd5\u6267\u884c\u8be5\u64cd\u4f5c\u3002", "ContractBillEdit_3", "fi-er-formplugin", new Object[0]), opName));
        }
        switch (key) {
            // Drawing projects needs at least one party row with a party chosen, but only when
            // ContractUtil.isFilterBySup reports filtering by supplier.
            case "draw_project":
                DynamicObjectCollection partycoll = this.getModel().getDataEntity(Boolean.TRUE.booleanValue()).getDynamicObjectCollection("contractpartyentry");
                Set<DynamicObject> collect = partycoll.stream().filter(v -> v.getDynamicObject("contractparty") != null).collect(Collectors.toSet());
                if (collect.size() == 0 && ContractUtil.isFilterBySup(this.getModel())) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7b7e\u7ea6\u65b9\u540d\u79f0\u3002", "ContractBillEdit_2", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "frozen":
                // The primary key is cast to Long and handed to ContractUtil together with the
                // view. The unfrozen case below does the same.
                ContractUtil.froze((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
                break;
            case "unfrozen":
                ContractUtil.unFroze((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
                break;
            case "save":
            case "submit":
                // Save and submit both go through the pro-rata amount check, which receives the
                // event and so can cancel it.
                ContractUtil.contractPaybyrataCheckAmount(e,this.getModel(),this.getView());
                break;
            // Three checks run in order, and the first failure cancels the operation and returns:
            // the related-contract check, then downstream repayment bills (checkDownRepayBill
            // shows its own tip), then any in-progress downstream bill reported by
            // checkHasOnWayBills.
            case "publicreimburse":
                // 校验关联合同
                if (!ContractUtil.checkRelationContract(this.getView(), null, ResManager.loadKDString("\u5bf9\u516c\u62a5\u9500\u5355", "ApplyPayMobEdit_1", "fi-er-formplugin", new Object[0]))) {
                    e.setCancel(true);
                    return;
                }

                // 存在在途下游还款单时不允许操作
                if (!checkDownRepayBill()) {
                    e.setCancel(true);
                    return;
                }
                List listpub = checkHasOnWayBills();
                if (listpub.size() > 0) {
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("\u5b58\u5728\u672a\u5b8c\u6210\u7684\u4e0b\u6e38\u5355\u636e\uff0c\u8bf7\u5148\u5b8c\u6210\u6d41\u7a0b\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u201c%1$s\u201d\u3002", "ContractBillList_9", "fi-er-formplugin", new Object[0]), opName)));
                    e.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * Reacts after an operation has run. Here the operation result and the newly added rows are
     * already available.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        IDataModel model = this.getModel();
        switch (key) {
            case "selectcontracts":
                ContractUtil.setHeadConnContracts(this.getModel());
                break;
            case "unfrozen":
                OperationResult opResult = e.getOperationResult();
                // The success tip appears only when the unfreeze result reports success.
                if (opResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u89e3\u51bb\u6210\u529f\u3002", "ContractBillList_7", "fi-er-formplugin", new Object[0]));
                }
                break;
            // The new party row is taken to be the last one. Type A rows get signcontract "0" with
            // an organisation type, and type B rows get "1" with a supplier type. afterBindData
            // fills the project unit only into rows marked "1".
            case "newentrypartya":
                // 新增签约方行后，为最后一行设置默认值
                int entryRowCount = model.getEntryRowCount("contractpartyentry");
                model.setValue("signcontract", "0", entryRowCount - 1);
                model.setValue("partytype", "bos_org", entryRowCount - 1);
                break;
            case "newentrypartyb":
                int entryRowCounts = model.getEntryRowCount("contractpartyentry");
                model.setValue("signcontract", "1", entryRowCounts - 1);
                model.setValue("partytype", "bd_supplier", entryRowCounts - 1);
                break;
        }
    }

    /**
     * Only passes the callback to the base class.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (entryName) {
            case "contractpartyentry":
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                break;
            // Adding a project row recomputes the write-off and local write-off totals.
            case "projectentryentity":
                // 计算冲销"已冲销金额"、"已冲销金额（本位币）"
                ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
                break;
        }
    }

    /**
     * Decides whether to veto a row deletion. Only the first selected row index is checked, so a
     * multi-row delete is judged by its first row.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (entryName) {
            case "expenseentryentity":
                // Framework contracts skip the expense-row protection entirely.
                if ((Boolean) getModel().getValue("frameworkcontract")) {
                    return;
                }
                // 变更单中关联生成的分录行不允许删除
                if (model.getValue("detailtype").equals("biztype_changebill")) {
                    if (model.getValue("itemfrom", rowIndexs[0]).equals("1")) {
                        view.showTipNotification(ResManager.loadKDString("\u5173\u8054\u751f\u6210\u7684\u5206\u5f55\u884c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "ContractBillEdit_1", "fi-er-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                }
                break;
            case "contractpartyentry":
                // In a change bill, party rows whose partentryfrom is "botp" are protected in the
                // same way as generated expense rows.
                if (model.getValue("detailtype").equals("biztype_changebill")) {
                    if (model.getValue("partentryfrom", rowIndexs[0]).equals("botp")) {
                        view.showTipNotification(ResManager.loadKDString("\u5173\u8054\u751f\u6210\u7684\u5206\u5f55\u884c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "ContractBillEdit_1", "fi-er-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        switch (entryName) {
            // The header original totals are re-summed first, and refreshHeadAmountByExpense then
            // recomputes the other header and row amounts.
            case "expenseentryentity":
                // 重新计算表头金额
                sumBillAmount(dataModel);

                // 重新计算表头以及表体金额
                ContractUtil.refreshHeadAmountByExpense(this.getModel(), this.getView());
                break;
            case "projectentryentity":
                // 计算冲销"已冲销金额"、"已冲销金额（本位币）"
                ContractUtil.refreshWriteOffAmount(this.getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            case "contractpartyentry":
                // 关联的项目使用情况信息删除
                ContractUtil.deleteProjectEntry(null, this.getModel());
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The clicked field and row index pick the handler: project bill numbers open via
        // handleProjectHyperLink, and source bill numbers via handlePurContractHyperLink.
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        switch (fieldName) {
            case "projectbillno":
                ContractUtil.handleProjectHyperLink(this.getModel(), this.getView(), rowIndex);
                break;
            case "wbsrcbillno":
                ContractUtil.handlePurContractHyperLink(this.getModel(), this.getView(), rowIndex);
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs for every bind, so the company's current parameter overwrites any stored
        // writeofftype before afterBindData and later field events read it.
        super.beforeBindData(e);
        //设置冲销类型
        setWriteOffType();
    }

    /*单据已存在在途下游还款单，不允许同时关联预付/借款/报销*/
    private boolean checkDownRepayBill() {
        // A bill without a saved primary key (null or 0) has no downstream bills, so it passes.
        Long[] billIds = new Long[1];
        Long pkid = (Long)this.getModel().getDataEntity(true).getPkValue();
        if (pkid == null || pkid.longValue() == 0) {
            return true;
        }

        billIds[0] = pkid;

        // Looks up the bills generated from this one. Only repayment-bill targets are then
        // queried, restricted to status codes A through E.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(this.getModel().getDataEntity(true).getDataEntityType().getName(), billIds);
        if (targetBills.containsKey("er_repaymentbill")) {
            HashSet<Long> tagertBillIds = targetBills.get("er_repaymentbill");
            if (tagertBillIds != null && tagertBillIds.size() > 0) {
                DynamicObjectCollection downBills = QueryServiceHelper.query("er_repaymentbill", "id,billstatus", new QFilter[]{new QFilter("id", "in", tagertBillIds.stream().mapToLong(Long::longValue).toArray()), new QFilter("billstatus", "in", Lists.newArrayList(new Character[]{Character.valueOf('A'), Character.valueOf('B'), Character.valueOf('C'), Character.valueOf('D'), Character.valueOf('E')}))});
                // Any matching repayment bill triggers a tip that includes this bill's number, and
                // the check returns false.
                if (downBills != null && downBills.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5355\u636e\u201c%s\u201d\u5df2\u5b58\u5728\u5728\u9014\u4e0b\u6e38\u8fd8\u6b3e\u5355\uff0c\u4e0d\u5141\u8bb8\u540c\u65f6\u5173\u8054\u9884\u4ed8/\u501f\u6b3e/\u62a5\u9500\u3002", "ProjectPushValidatePlugin_2", "fi-er-formplugin", new Object[]{this.getModel().getValue("billno")}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the entity names of downstream bills still in progress, and an empty list for an
     * unsaved bill. Prepay and public-reimbursement bills are checked through two link paths each
     * (expense entry by wbsrcbillid, contract entry by contractsid) with statuses "B,C,E,F",
     * unless the apply-project-bill setting is "2". Contract bills are checked whenever a primary
     * key exists, with "A,B,C,D".
     */
    public List checkHasOnWayBills() {
        List<String> billTypes = new ArrayList(4);
        Long[] billIds = new Long[1];
        Long pkid = (Long)this.getModel().getDataEntity(true).getPkValue();
        if (pkid != null && pkid.longValue() != 0) {
            billIds[0] = pkid;
            if (!"2".equals(ErStdConfig.getApplyprojectbillRelated())) {
                EntityInfo prepayInfo = (new EntityInfo.Builder()).entityName("er_prepaybill").entryName("expenseentryentity").sourceName("wbsrcbillid").build();
                if (ContractUtil.getProjectHasOnWayBills(billIds, prepayInfo, "B,C,E,F").size() > 0) {
                    // A name is added once for each link path that finds bills, so the same name
                    // can appear twice. The caller only tests whether the list is empty.
                    billTypes.add("er_prepaybill");
                }

                prepayInfo = (new EntityInfo.Builder()).entityName("er_prepaybill").entryName("contractentry").sourceName("contractsid").build();
                if (ContractUtil.getProjectHasOnWayBills(billIds, prepayInfo, "B,C,E,F").size() > 0) {
                    billTypes.add("er_prepaybill");
                }

                EntityInfo reimburseInfo = (new EntityInfo.Builder()).entityName("er_publicreimbursebill").entryName("contractentry").sourceName("contractsid").build();
                if (ContractUtil.getProjectHasOnWayBills(billIds, reimburseInfo, "B,C,E,F").size() > 0) {
                    billTypes.add("er_publicreimbursebill");
                }

                reimburseInfo = (new EntityInfo.Builder()).entityName("er_publicreimbursebill").entryName("expenseentryentity").sourceName("wbsrcbillid").build();
                if (ContractUtil.getProjectHasOnWayBills(billIds, reimburseInfo, "B,C,E,F").size() > 0) {
                    billTypes.add("er_publicreimbursebill");
                }
            }

            EntityInfo contractInfo = (new EntityInfo.Builder()).entityName("er_contractbill").entryName("expenseentryentity").sourceName("wbsrcbillid").build();
            if (ContractUtil.getProjectHasOnWayBills(billIds, contractInfo, "A,B,C,D").size() > 0) {
                billTypes.add("er_contractbill");
            }

            return billTypes;
        } else {
            return billTypes;
        }
    }
}
