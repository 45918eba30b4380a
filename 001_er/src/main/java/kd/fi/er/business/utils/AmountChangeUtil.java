/*
 * Static helpers that keep the amount fields of expense, loan-clear, trip and receipt rows
 * consistent as a bill form is edited, working through the form's IDataModel and IFormView. They
 * fill loan write-off amounts, work out the payable amount and the receipt row, fetch exchange
 * rates, and convert original-currency amounts to the header currency. They also compute tax,
 * approved tax, no-tax price and transfer-out or withholding tax. The trip path runs
 * recalcReimburseAmountField to convert each expense row, then updateTripEntryAndHeadAmount to sum
 * rows into the trip row and the header through updateTitleAmountTotal, then refreshes the labels.
 * Many writes are wrapped in beginInit/endInit so they are applied without firing value-change
 * handling.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.LogUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.field.writeoffmoney.TripReimburseWriteOffFields;
import kd.fi.er.common.invoice.model.taxtype.ExpenseWithholdingTaxField;
import kd.fi.er.common.invoice.model.taxtype.InvoiceWithholdingTaxField;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 金额变更帮助类
 */
public class AmountChangeUtil {

    public void entryChange(){

    }

    public void tripEntryChange(){

    }
    /**
     * Logger for loop-finish markers, exchange rates written to trip rows, and computed
     * transfer-out amounts.
     */
    private static final Log logger = LogFactory.getLog(AmountChangeUtil.class);

    /**
     * 处理清账明细（借款定时默认填充以及校验处理）
     */
    @SdkDeprecated
    public static void loanClearEntryChange(IFormView view, IDataModel dataModel, String loanType){
        // "1" spreads write-offs per original currency and "2" spreads the header approved base
        // amount; any other value leaves the rows untouched. equals is called on loanType itself,
        // so a null type throws NullPointerException.
        if (loanType.equals("1")) {
            changeOffMoneyByOriCurrcy(view, dataModel);
        } else if (loanType.equals("2")) {
            changeOffMoneyByStandardCurrcy(view, dataModel);
        }
    }

    /**
     * 申请本位金额 冲减金额
     */
    private static void changeOffMoneyByStandardCurrcy(IFormView view, IDataModel dataModel){
        // The mapping keys read below are static fields of BillsFieldNameMappingUtils, shared by
        // every view, so the check and the reads hold its lock and get this view's keys.
        String loanClearKey, checkAmtOriKey, checkAmtKey, loanBalanceOriAmtkey, loanBalanceAmtkey;
        synchronized (BillsFieldNameMappingUtils.class) {
            BillsFieldNameMappingUtils.loanClearEntryCheck(view);
            loanClearKey = BillsFieldNameMappingUtils.loanClearKey;
            checkAmtOriKey = BillsFieldNameMappingUtils.checkAmtOriKey;
            checkAmtKey = BillsFieldNameMappingUtils.checkAmtKey;
            loanBalanceOriAmtkey = BillsFieldNameMappingUtils.loanBalanceOriAmtkey;
            loanBalanceAmtkey = BillsFieldNameMappingUtils.loanBalanceAmtkey;
        }

        // Both header amounts are read as BigDecimal and subtracted directly. The remainder is the
        // base amount still available for write-off, for example approved 1000 with 200
        // month-settled leaves 800.
        BigDecimal approveReimburseAmount = (BigDecimal) dataModel.getValue("approveamount");
        BigDecimal monthsettleAmount = (BigDecimal) dataModel.getValue("monthsettleamount");
        // 月结的部分不参与冲销
        approveReimburseAmount = approveReimburseAmount.subtract(monthsettleAmount);

        DynamicObjectCollection loanClearEntrys = dataModel.getEntryEntity(loanClearKey);
        // Rows are filled greedily in row order, each taking the smaller of its loan balance and
        // what is left. Example: 800 left and balances 500, 500, 300 give write-offs 500, 300, 0.
        for (int i = 0; i < loanClearEntrys.size();i++) {
            DynamicObject loanClearEntry = loanClearEntrys.get(i);
            if (approveReimburseAmount.compareTo(BigDecimal.ZERO) > 0 ) {
                // 还有剩余的申请本位金额可用于核销
                BigDecimal clearLoanAmount = loanClearEntry.getBigDecimal(loanBalanceAmtkey);
                if (clearLoanAmount.compareTo(approveReimburseAmount) > 0){
                    // 当前明细行的借款余额大于剩余的申请本位金额
                    dataModel.setValue(checkAmtKey, approveReimburseAmount, i);
                } else {
                    // 当前明细行的借款余额不大于剩余的申请本位金额
                    dataModel.setValue(checkAmtKey, clearLoanAmount, i);
                }

                // 减少当前明细行的清账金额后 头部的剩余的申请本位金额抵扣;
                approveReimburseAmount = approveReimburseAmount.subtract(clearLoanAmount);
                // Clamping at zero sends every later row into the else branch, which sets its
                // write-off to zero.
                if (approveReimburseAmount.compareTo(BigDecimal.ZERO) <= 0){
                    approveReimburseAmount = BigDecimal.ZERO;
                }
            } else {
                dataModel.setValue(checkAmtKey, BigDecimal.ZERO, i);
            }
            // Reads back the base write-off just set on row i, so the original-currency amount
            // below follows the value the row now holds.
            BigDecimal loanClearAmount = loanClearEntry.getBigDecimal(checkAmtKey);
            // A row cleared in full takes the original balance as is. This avoids a rounding gap
            // from converting back through the rate.
            if (loanClearAmount.compareTo(loanClearEntry.getBigDecimal(loanBalanceAmtkey)) == 0) {
                // 如果清账金额等于借款余额，则原币清账金额就为原币借款余额
                dataModel.setValue(checkAmtOriKey, loanClearEntry.getBigDecimal(loanBalanceOriAmtkey), i);
            } else {
                // 如果清账金额不等于借款余额，则取借款单汇率计算原币清账金额，对应原币币别的冲销原币金额的物理精度
                BigDecimal loanClearExchageRate = loanClearEntry.getBigDecimal("loanexchangerate");
                // A missing or zero loan rate is treated as 1, so the division below cannot fail
                // on zero.
                if (loanClearExchageRate == null || loanClearExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                    loanClearExchageRate = BigDecimal.ONE;
                }
                // Scale for the original write-off comes from the precision of that field on this
                // row.
                int precision = AmountUtils.getAmountFieldPrecision(loanClearEntry, checkAmtOriKey);

                BigDecimal loanamount;
                // 借款的汇率报价
                String quoteType = dataModel.getProperty("loanentryquotetype") == null ? "0" : (String) loanClearEntry.get("loanentryquotetype");
                //直接标价
                if ("0".equals(quoteType)) {
                    // Direct quote: original = base / rate. Example: base 700 at rate 7 with
                    // precision 2 gives 100.00.
                    loanamount = loanClearAmount.divide(loanClearExchageRate, precision, RoundingMode.HALF_UP);
                } else {
                    // Indirect quote: original = base × rate. Example: base 700 at rate 0.143
                    // gives 100.10. The quote type defaults to "0" when the model has no
                    // loanentryquotetype property.
                    loanamount = loanClearAmount.multiply(loanClearExchageRate).setScale(precision, RoundingMode.HALF_UP);
                }

                // The original amount is written silently, so its own change handling does not
                // run. updateView then redraws only that cell.
                dataModel.beginInit();
                dataModel.setValue(checkAmtOriKey, loanamount, i);
                dataModel.endInit();
                view.updateView(checkAmtOriKey, i);
            }
        }
    }

    /**
     * 报销原币金额 冲减金额
     */
    private static void changeOffMoneyByOriCurrcy(IFormView view, IDataModel dataModel){
        String entryKey, loanClearKey, loanClearCurrencyKey, checkAmtOriKey, loanBalanceOriAmtkey;
        synchronized (BillsFieldNameMappingUtils.class) {
            BillsFieldNameMappingUtils.loanClearEntryCheck(view);
            entryKey = BillsFieldNameMappingUtils.entryKey;
            loanClearKey = BillsFieldNameMappingUtils.loanClearKey;
            loanClearCurrencyKey = BillsFieldNameMappingUtils.loanClearCurrencyKey;
            checkAmtOriKey = BillsFieldNameMappingUtils.checkAmtOriKey;
            loanBalanceOriAmtkey = BillsFieldNameMappingUtils.loanBalanceOriAmtkey;
        }

        // 报销单明细
        DynamicObjectCollection entrys = dataModel.getEntryEntity(entryKey);
        // 借款清账明细
        DynamicObjectCollection loanClearEntrys = dataModel.getEntryEntity(loanClearKey);
        // 按币别分组汇总明细中的原币审批金额
        Map<String, BigDecimal> expcurApproveAmountMap = AmountUtils.groupByCurrency(entrys, "entryentity", "entrycurrency", "orientryappamount");
        // Each pass works on one expense currency's total approved original amount. entry.setValue
        // lowers that total as rows consume it, so it always holds what is left for that currency.
        // Rows of another listed currency are skipped in this pass and filled on their own
        // currency's pass. When there are no loan rows, nothing is written.
        for (Map.Entry<String, BigDecimal> entry : expcurApproveAmountMap.entrySet()) {
            if (loanClearEntrys.size() > 0) {
                DynamicObject loanClearEntry = loanClearEntrys.get(0);
                String loanClearCurrencyId = null;
                // The row currency id is compared as a string with the map key; it stays null when
                // the row has no currency or no primary key.
                if (loanClearEntry != null && loanClearEntry.get(loanClearCurrencyKey) != null && ((DynamicObject) loanClearEntry.get(loanClearCurrencyKey)).getPkValue() != null) {
                    loanClearCurrencyId = ((DynamicObject) loanClearEntry.get(loanClearCurrencyKey)).getPkValue().toString();
                }
                if (loanClearEntrys.size() == 1) {
                    if (entry.getKey().equals(loanClearCurrencyId)) {
                        // Example: USD has 300 left and the row balance is 200, so the row takes
                        // 200 and USD keeps 100. With 150 left instead, the row takes 150 and USD
                        // drops to 0.
                        if (entry.getValue().compareTo(loanClearEntry.getBigDecimal(loanBalanceOriAmtkey)) > 0) {
                            dataModel.setValue(checkAmtOriKey, loanClearEntry.getBigDecimal(loanBalanceOriAmtkey), 0);
                            entry.setValue(entry.getValue().subtract(loanClearEntry.getBigDecimal(loanBalanceOriAmtkey)));
                        } else {
                            dataModel.setValue(checkAmtOriKey, entry.getValue(), 0);
                            entry.setValue(BigDecimal.ZERO);
                        }
                    } else {
                        // A loan row whose currency has no approved expense amount at all gets a
                        // write-off of zero.
                        if (!expcurApproveAmountMap.containsKey(loanClearCurrencyId)) {
                            dataModel.setValue(checkAmtOriKey, BigDecimal.ZERO, 0);
                        }
                    }
                }
                // With several loan rows, the same take-the-smaller rule runs over every row in
                // order for the current currency.
                if (loanClearEntrys.size() > 1) {
                    for (int rowIndex = 0; rowIndex < loanClearEntrys.size(); rowIndex++) {
                        String loanEntryCurrency = null;
                        if (loanClearEntrys.get(rowIndex) != null && loanClearEntrys.get(rowIndex).getDynamicObject(loanClearCurrencyKey) != null
                                && loanClearEntrys.get(rowIndex).getDynamicObject(loanClearCurrencyKey).getPkValue() != null) {
                            loanEntryCurrency = loanClearEntrys.get(rowIndex).getDynamicObject(loanClearCurrencyKey).getPkValue().toString();
                        }
                        DynamicObject loanEntry = loanClearEntrys.get(rowIndex);
                        if (entry.getKey().equals(loanEntryCurrency)) {
                            // Example: USD 300 left over two USD rows with balances 200 and 200
                            // gives write-offs 200 and 100.
                            if (entry.getValue().compareTo(loanEntry.getBigDecimal(loanBalanceOriAmtkey)) > 0) {
                                dataModel.setValue(checkAmtOriKey, loanEntry.getBigDecimal(loanBalanceOriAmtkey), rowIndex);
                                entry.setValue(entry.getValue().subtract(loanEntry.getBigDecimal(loanBalanceOriAmtkey)));
                            } else {
                                dataModel.setValue(checkAmtOriKey, entry.getValue(), rowIndex);
                                entry.setValue(BigDecimal.ZERO);
                            }
                        } else {
                            // Rows in a currency absent from the expense totals are set to zero;
                            // this repeats on each currency pass.
                            if (!expcurApproveAmountMap.containsKey(loanEntryCurrency)) {
                                dataModel.setValue(checkAmtOriKey, BigDecimal.ZERO, rowIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 已报销，更新应支付金额
     *
     * @param view
     * @param model
     */
    @SdkDeprecated
    public static AmountObject refreshPayAmount(IFormView view, IDataModel model, String writeOffType) {

        // 报销单主表
        DynamicObject head = model.getDataEntity(true);
        // The payable amount is computed from the bill header before the extension point is
        // called, and is handed to it as the last argument.
        BigDecimal payAmount = calculatePayAmount(head, writeOffType);

        // 扩展点
        Object extResult = ErExpandServiceFacade.get().invokeExtService("ext.service.er.payamountCalc", "payamountCalc", new Object[]{model, writeOffType, BigDecimal.ZERO, payAmount},
                new Class[]{BillModel.class, String.class, BigDecimal.class, BigDecimal.class});
        // Field key of the header amount that receives the payable result.
        String encashAmtKey = TripReimburseWriteOffFields.getInstance().encashAmtKey;

        // 扩展点是否实现，payamountCalc 扩展点返回 -1 代表普通计算，null 代表未实现，不为空则复用扩展点结果
        if (extResult != null && !"-1".equals(extResult)) {
            // The extension result must be an AmountObject. Its current amount, floored at zero,
            // is written to the header, and the object itself is returned unchanged.
            AmountObject extAmount = (AmountObject) extResult;
            model.setValue(encashAmtKey, extAmount.getCurrAmount().max(BigDecimal.ZERO));
            return extAmount;
        }
        // 设置应付金额
        model.setValue(encashAmtKey, payAmount.max(BigDecimal.ZERO));
        return new AmountObject(BigDecimal.ZERO, payAmount.max(BigDecimal.ZERO));
    }

    /**
     * 计算实际支付金额
     *
     * @param head           报销单据头
     * @param wrriteOffType  核销类型
     * @return
     */
    public static BigDecimal calculatePayAmount(DynamicObject head, String wrriteOffType) {
        // Field keys for the expense rows, loan-clear rows and amounts come from the shared field
        // singleton. approveAmtKey is replaced with "entryappamount" in the original-currency
        // branch only.
        String entryKey = TripReimburseWriteOffFields.getInstance().entryKey;
        String loanClearKey = TripReimburseWriteOffFields.getInstance().loanClearKey;
        String loanClearCurrencyKey = TripReimburseWriteOffFields.getInstance().loanClearCurrencyKey;
        String approveAmtKey = TripReimburseWriteOffFields.getInstance().approveAmtKey;
        String checkAmtOriKey = TripReimburseWriteOffFields.getInstance().checkAmtOriKey;
        String checkAmtKey = TripReimburseWriteOffFields.getInstance().checkAmtKey;

        // 月结金额
        BigDecimal monthsettleamount = BigDecimal.ZERO;
        // Month-settled amount is read only when the header type declares the property; otherwise
        // it counts as zero.
        if(head.getDataEntityType().getProperties().get("monthsettleamount") != null ) {
            monthsettleamount = head.getBigDecimal("monthsettleamount");
        }

        BigDecimal payAmount, entryApproveAmount, loanClearAmount;

        // 清账明细
        DynamicObjectCollection loanClearEntries = head.getDynamicObjectCollection(loanClearKey);
        // The original-currency route runs only for the ORGI_WO type when there is at least one
        // loan row. Every other case falls back to the base-currency difference.
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(wrriteOffType) && loanClearEntries.size() > 0) {
            //以原币核销冲借款的方式计算
            String approveAmtOriKey = "orientryappamount";
            approveAmtKey = "entryappamount";
            String entryCurrencyKey = "entrycurrency";
            String entryExchangerateKey = "exchangerate";
            String entryQuoteTypeKey = "detailquotetype";
            // Expense rows are grouped per currency into AmountObjects holding the original
            // approved amount, rate and quote type used below.
            Map<String, AmountObject> expeCurrcyAmount = AmountUtils.groupByCurrencyToObject(head.getDynamicObjectCollection(entryKey),
                    "entryentity", approveAmtOriKey, approveAmtKey, entryCurrencyKey, entryExchangerateKey, entryQuoteTypeKey);
            // 借款清账明细按币别汇总原币冲销金额
            Map<String, BigDecimal> loanClearCurrencyAmount = AmountUtils.groupByCurrency(loanClearEntries, loanClearCurrencyKey, checkAmtOriKey);
            // Each expense currency's original total is reduced by the loan write-offs in the same
            // currency. Loan currencies with no matching expense currency do not affect the
            // result.
            for (Map.Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
                for (Map.Entry<String, BigDecimal> loanClearCurrencyEnrty : loanClearCurrencyAmount.entrySet()) {
                    if (expeEntry.getKey().equals(loanClearCurrencyEnrty.getKey())) {
                        AmountObject amount = expeEntry.getValue();
                        amount.setOrgiAmount(amount.getOrgiAmount().subtract(loanClearCurrencyEnrty.getValue()));
                        expeEntry.setValue(amount);
                    }
                }
            }

            //本位币"currency"精度
            int currencyPrecision = AmountUtils.getCurrencyPrecision(head, "currency");
            // Each currency's remaining original amount is converted at its own rate and quote
            // type to header-currency precision; the results are summed and month settlement is
            // removed. Example: CNY 1000−300 at rate 1 is 700, USD 100 at rate 7 is 700, less 200
            // month-settled gives 1200. No groups give 0 minus month settlement.
            payAmount = expeCurrcyAmount.entrySet().stream()
                    .map(v -> AmountUtils.getCurrencyAmount(
                            v.getValue().getOrgiAmount(), v.getValue().getExchangeRate(), currencyPrecision, v.getValue().getQuoteType()))
                    .reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO)
                    .subtract(monthsettleamount);  // 减去月结金额
        } else {
            // Base route: total approved base amount minus total base write-off minus month
            // settlement. Example: 1000 − 300 − 200 = 500. The result can be negative, and
            // refreshPayAmount floors it.
            entryApproveAmount = AmountUtils.getEntryAmount(head.getDynamicObjectCollection(entryKey), approveAmtKey);
            loanClearAmount = AmountUtils.getEntryAmount(loanClearEntries, checkAmtKey);
            payAmount = entryApproveAmount.subtract(loanClearAmount).subtract(monthsettleamount);  // 减去月结金额
        }
        return payAmount;
    }

    /**
     * 刷新实际收款金额
     *
     * @param view
     * @param model
     * @param encashAmount 报销总额-克冲金额（-月结金额）
     */
    @SdkDeprecated
    public static void refreshReceiveAmount(IFormView view, IDataModel model, BigDecimal encashAmount, String writeOffType) {
        //报销单标题是否设置已选择多币别报销
        String isgetaccountcurrency = "0";
        // Company parameter; "1" means a receipt currency is chosen per receipt row. It stays "0"
        // when no company is set.
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        int count = model.getEntryRowCount("accountentry");
        // A non-negative payable keeps at most one receipt row filled. A negative payable removes
        // every receipt row.
        if (encashAmount.compareTo(BigDecimal.ZERO) >= 0) {
            // With two or more receipt rows, nothing is changed.
            if (count <= 1) {
                Object currentUser = model.getValue("applier"); // 当前登陆人
                // With no receipt row and an applier present, a row is added silently and the grid
                // refreshed. A synthetic after-add-row event is then built so
                // PayeeServiceHelper.defualtCurrencySetting can fill the new row's currency before
                // the amount is set.
                if (count == 0 && currentUser != null) {
                    // 新增空行(报销金额大于零且没有收款人时肯定新增空行)，刷新收款 “报销金额” 、差额处理
                    model.beginInit();
                    int index = model.createNewEntryRow("accountentry");
                    model.endInit();
                    view.updateView("accountentry");
                    RowDataEntity row = new RowDataEntity(index, model.getEntryRowEntity("accountentry", index));
                    AfterAddRowEventArgs e = new AfterAddRowEventArgs(new EntryProp(), new RowDataEntity[] { row });
                    // 设置币别、金额
                    PayeeServiceHelper.defualtCurrencySetting(e, model, view);
                    setReciveAmount(view, model, encashAmount, writeOffType);
                } else if ("0".equals(isgetaccountcurrency) || ("1".equals(isgetaccountcurrency) && model.getValue("accountcurrency", 0) != null)) {
                    setReciveAmount(view, model, encashAmount, writeOffType);
                }
            }
        } else {
            if (count > 0) {
                // Rows are deleted from last to first, so the indexes still to be deleted do not
                // shift.
                for (int i = count - 1; i >= 0; i--) {
                    model.deleteEntryRow("accountentry", i);
                }
            }
        }
    }

    /**
     * 设置收款金额
     *
     * @param view
     * @param model
     * @param encashAmount 报销总额-克冲金额（-月结金额）（-预付金额）
     */
    @SdkDeprecated
    public static void setReciveAmount(IFormView view, IDataModel model, BigDecimal encashAmount, String writeOffType) {
        // Without receipt rows there is nothing to fill, and the extension hook is not run either.
        if (model.getEntryRowCount("accountentry") == 0) {
            return;
        }
        // The receipt amounts are filled by WriteOffMoneyUtils with zero as its first amount
        // argument, then the after-change extension case runs with the same write-off type.
        WriteOffMoneyUtils.setReciveAmount(BigDecimal.ZERO, encashAmount, model, writeOffType, view);
        // 收款金额变更后的扩展处理
        ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCHANGE_RECIVEAMOUNT, model, writeOffType);
    }

    /**
     * 根据申请人以及默认收款汇率
     *
     * @param model
     * @param rowIndex
     * @param reimburserId
     */
    public static Map<String, Object> getCurrencyPayerAndParam(IDataModel model, int rowIndex, Long reimburserId) {
        // Returned map keys are "currencyId" and "exchangeRate", plus whatever the rate lookup
        // adds, such as "quoteType".
        Map<String, Object> exchangeMap = new HashMap<>();
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        // With per-row receipt currency on, the reimburser's default account currency is used,
        // else the header currency. Its receipt-type (3) rate is fetched against the bill's data
        // entity.
        if (isgetaccountcurrency.equals("1")) {

            // 1、获取收款人
            DynamicObject account = PayeeServiceHelper.getDefaultAccount(reimburserId);
            Long tragCurrency = account != null ? ErCommonUtils.getPk(account.get("currency") == null ? null : account.get("currency"))
                    : ErCommonUtils.getPk(model.getValue("currency"));
            exchangeMap = getCurrentEntryExchangeRate(tragCurrency, model, model.getDataEntity(), 3);
            exchangeMap.put("currencyId", tragCurrency);
        } else {
            // With the parameter off, the header currency is used at rate 1. Here the header
            // currency is cast and its key read directly.
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            exchangeMap.put("currencyId", currency.getPkValue());
            exchangeMap.put("exchangeRate", BigDecimal.ONE);
        }
        return exchangeMap;
    }

    /**
     * 初始化或者币别切换的时候、读取本位币加载汇率，填充收款币别、金额
     * 1、获取收款人或者申请人默认收款收议币别
     * 2、从单据总标题属性或者本位币获取币别
     */
    public static Map<String, Object> getCurrencyByParamentForInit(IFormView view, IDataModel model, String isgetaccountcurrency) {
        Long tragCurrency = null;
        Map<String, Object> exchangeMap = new HashMap<>();
        // Bills other than prepay and public reimbursement take the currency from the applier's
        // default account or the header. The applier must be set, since its key is read directly.
        if (!ErEntityTypeUtils.isPrePayBill(view.getEntityId()) && !ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            Object currentUser = model.getValue("applier"); // 当前登录人
            DynamicObject payer = PayeeServiceHelper.getDefaultAccount(Long.valueOf(((DynamicObject) currentUser).getPkValue().toString()));

            // The account currency is used only when per-row receipt currency is on and the
            // applier has a default account.
            if ("1".equals(isgetaccountcurrency) && payer != null) {
                tragCurrency = ErCommonUtils.getPk(payer.get("currency") == null ? null : payer.get("currency"));
            } else {
                tragCurrency = ErCommonUtils.getPk(model.getValue("currency"));
            }

        } else {
            // 收款人
            String billpayertype = (String) model.getValue("billpayertype");
            // Public and prepay bills resolve the currency from the bill payer according to the
            // payer type.
            DynamicObject billpayer = (DynamicObject) model.getValue("billpayerid");
            if (null != billpayer) {
                // The switch is on the payer-type string, so a null type with a payer set throws
                // NullPointerException.
                switch (billpayertype) {
                    case "bd_supplier":
                    case "bd_customer":
                        // Supplier and customer payers use their default account info; a null
                        // account currency falls back to the header currency.
                        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(billpayertype, (Long) billpayer.getPkValue());
                        if (null != accountInfo) {
                            tragCurrency = ErCommonUtils.getPk(accountInfo.getCurrency() == null ? ErCommonUtils.getPk(model.getValue("currency")) : accountInfo.getCurrency());
                        }
                        break;
                    case "bos_user":
                        // User payers use the first of their other default accounts, with the
                        // header currency when that account has no currency.
                        List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID((Long) billpayer.getPkValue(), model.getDataEntity().getPkValue(), false);
                        if (defaultAccts.size() > 0) {
                            tragCurrency = defaultAccts.get(0).get("currency") == null ? ErCommonUtils.getPk(model.getValue("currency")) : (Long) ((DynamicObject) defaultAccts.get(0).get("currency")).getPkValue();
                        }
                        break;
                    default:
                        break;
                }
            }

            // Any payer route that found no currency falls back to the header currency.
            if (null == tragCurrency) {
                tragCurrency = ErCommonUtils.getPk(model.getValue("currency"));
            }
        }
        // A rate is looked up only when a currency was resolved; otherwise an empty map is
        // returned.
        if (tragCurrency != null) {
            exchangeMap = getCurrentEntryExchangeRate(tragCurrency, model, model.getDataEntity(), 3);
            exchangeMap.put("currencyId", tragCurrency);
        }
        return exchangeMap;
    }

    /**
     * 选择收款币别且只有一行收款明细时，按汇率信息设置收款币别、汇率及报价类型，并清空收款金额
     *
     * @param model
     * @param view
     * @param isgetaccountcurrency 报销单标题金额字段 是否选择币别
     */
    public static void iscurrencyChangeSetAccInfo(IDataModel model, IFormView view,
                                                  Map<String, Object> exchangeMap, String isgetaccountcurrency) {
        // Applies only with per-row receipt currency on, a non-empty rate map, and exactly one
        // receipt row.
        if ("1".equals(isgetaccountcurrency) && !exchangeMap.isEmpty() && model.getEntryEntity(
                "accountentry").size() == 1) {
            // Missing quote type defaults to "0" and a missing rate to 1.
            String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
            BigDecimal accchangeRate = ObjectUtils.defaultIfNull(
                    (BigDecimal) exchangeMap.get("exchangeRate"),
                    BigDecimal.ONE);
            model.setValue("accquotetype", quoteType, 0);
            model.setValue("accexchangerate", accchangeRate, 0);
            model.setValue("accountcurrency",
                    exchangeMap.get("currencyId"), 0);
            // Both receipt amounts on row 0 are reset to zero when the currency and rate are
            // replaced. The view refresh below names only the rate, currency and quote-type cells.
            model.setValue("orireceiveamount", BigDecimal.ZERO, 0);
            model.setValue("receiveamount", BigDecimal.ZERO, 0);
            ErCommonUtils
                    .updateView(view, 0, new String[] { "accexchangerate",
                            "accountcurrency",
                            "accquotetype" });
        }
    }

    /**
     * 判断收款币别是否与获取汇率的币别出率，如果出率那还按照之前的原汁原味的界面收款原币告诉用户即可。
     */
    @Deprecated
    public static boolean judgeReceiveCurrency(IFormView view, IDataModel model, String writeOffType) {
        // Delegates to WriteOffMoneyUtils with false as the third argument; the view parameter is
        // not passed on.
        return WriteOffMoneyUtils.judgeReceiveCurrency(model, writeOffType, false);

    }

    /**
     * 冲借款核销金额展示
     *
     * @param model
     */
    @SdkDeprecated
    public static void showPayAmountLable(IDataModel model, Label encashamountlabel, String payAmontPro) {

        // Reads the amount from the property named by payAmontPro and formats it with the current
        // user's settings and the header currency.
        BigDecimal payAmount = (BigDecimal) model.getValue(payAmontPro);
        DynamicObject currency = (DynamicObject) model.getValue("currency");

        String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()),
                currency, payAmount);
        // Without a label the formatted text is computed but not shown anywhere.
        if (encashamountlabel != null) {
            encashamountlabel.setText(formatMoneyByUser);
        }
    }

    /**
     * 冲借款核销金额展示
     *
     * @param model
     */
    @Deprecated
    public static void showPayAmount(IDataModel model, Label encashamountlabel, String payAmontPro) {
        showPayAmountLable(model, encashamountlabel, payAmontPro);
    }

    /**
     * 根据币别、单据日期获取对应的汇率
     *
     * @param model         IDataModel
     * @param view          IFormView
     * @param rowIndex      行索引
     * @param entryCurrency 明细行的币别字段
     */
    @Deprecated
    public static BigDecimal refreshEnrtyExchangeRate(IDataModel model, IFormView view, int rowIndex,
                                                      DynamicObject entryCurrency) {
        // Rate 1 is returned whenever the entry currency, header currency or company is missing.
        BigDecimal exchangeRate = BigDecimal.ONE;
        // A missing header currency shows a notification, and the method then returns rate 1.
        if (model.getValue("currency") == null) {
            view.showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "AmountChangeUtil_1", "fi-er-business",
                    new Object[0]));
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency"); // 币别
        DynamicObject company = (DynamicObject) model.getValue("company"); // 公司
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany"); // 费用承担公司
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();//取对应明细的币别
            Long targetCurrencyId = (Long) currency.getPkValue();
            // Rate from the entry currency to the header currency, with the cost-bearing company
            // passed as well. A missing "exchangeRate" entry gives 1.
            Map<String, Object> exchangeRateFromSysParams = CommonServiceHelper.getExchangeRateFromSysParams(company,
                    costCompany, srcCurrencyId, targetCurrencyId, model);
            exchangeRate = ObjectUtils.defaultIfNull(
                    (BigDecimal) exchangeRateFromSysParams.get("exchangeRate"), BigDecimal.ONE);
        }
        return exchangeRate;
    }

    /**
     * 根据币别、单据日期获取对应的汇率
     *
     * @param model         IDataModel
     * @param view          IFormView
     * @param entryCurrency 明细行的币别字段
     */
    @SdkDeprecated
    public static Map<String, Object> refreshEnrtyExchangeRate(IDataModel model, IFormView view,
                                                               DynamicObject entryCurrency) {
        // Same checks as the rate-only variant, but the whole lookup map is returned, or an empty
        // map when an input is missing.
        if (model.getValue("currency") == null) {
            view.showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "AmountChangeUtil_1", "fi-er-business",
                    new Object[0]));
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency"); // 币别
        DynamicObject company = (DynamicObject) model.getValue("company"); // 公司
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany"); // 费用承担公司
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();//取对应明细的币别
            Long targetCurrencyId = (Long) currency.getPkValue();

            // This overload passes the company's primary key rather than the company object.
            return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company),
                costCompany, srcCurrencyId, targetCurrencyId, model);
        }
        return new HashMap<>(2);
    }

    /**
     * 根据币别、单据日期获取对应的汇率
     *
     * @param model         IDataModel 数据模型
     * @param view          IFormView 前端控件
     * @param entryCurrency 明细行的币别字段
     * @param curentry      明细分录
     * @param type          汇率获取类型  1 费用类型 2 报销类型 3收款类型
     * @return  map
     */
    public static Map<String, Object> refreshEnrtyExchangeRate(IDataModel model, IFormView view,
                                                               DynamicObject entryCurrency, DynamicObject curentry, int type) {
        // Missing header currency only raises a notification; the empty map below is then
        // returned.
        if (model.getValue("currency") == null) {
            view.showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "AmountChangeUtil_1", "fi-er-business",
                    new Object[0]));
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency"); // 币别
        DynamicObject company = (DynamicObject) model.getValue("company"); // 公司
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany"); // 费用承担公司
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();//取对应明细的币别
            Long targetCurrencyId = (Long) currency.getPkValue();
            // Passes the current row, the bill's bizdate and the rate type through to the
            // system-parameter lookup.
            return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company),
                costCompany, srcCurrencyId, targetCurrencyId, curentry, model.getValue("bizdate"), type);
        }
        return new HashMap<>(2);
    }

    /**
     * 设置明细行本位币金额
     *
     * @param model               IDataModel
     * @param entryField          明细字段
     * @param oriAmountField      原币字段
     * @param amountField         本位币字段
     * @param exchangeRateField   汇率字段
     * @param rowIndex            行索引
     */
    public static void refreshEntryAmount(IDataModel model, String entryField, String oriAmountField, String amountField,
                                          String exchangeRateField, int rowIndex) {
        // Index -1 is treated as the first row.
        if (rowIndex == -1) {
            rowIndex = 0;
        }
        int rowNum = model.getEntryRowCount(entryField);
        // An empty entry has no row to update.
        if (rowNum == 0) {
            return;
        }
        BigDecimal oriAmount = (BigDecimal) model.getValue(oriAmountField, rowIndex);
        BigDecimal exchangeRate = (BigDecimal) model.getValue(exchangeRateField, rowIndex);
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }
        // Base amount = original × rate, rounded half-down to header-currency precision; a null
        // rate counts as 1. Example: 10.005 × 1 at 2 places gives 10.00. The quote type is not
        // consulted here.
        BigDecimal amount = oriAmount.multiply(exchangeRate)
            .setScale(AmountUtils.getCurrencyPrecision(model, "currency"), BigDecimal.ROUND_HALF_DOWN);
        model.setValue(amountField, amount, rowIndex);
    }

    /**
     * 行程明细汇率币别修改后，修改费用也要修改
     *
     * @param view
     * @param model
     * @param curTripentry 编辑行程明细
     */
    public static void refreshCurrencyShowInTripEntryAmount(IFormView view, IDataModel model, DynamicObject curTripentry) {
        // While the thread cache holds "reimIsPushVar", the whole trip currency propagation is
        // skipped.
        if(ThreadCache.exists("reimIsPushVar")){
            return;
        }
        // 获取币别
        DynamicObject currency = curTripentry.getDynamicObject("tripcurrency");
        // Currency, rate and quote type of the edited trip row are copied to every trip row and
        // expense row in the same currency.
        BigDecimal exchangeRate = curTripentry.getBigDecimal("tripexchangerate");
        String tripQuoteType = ObjectUtils.defaultIfNull(curTripentry.getString("tripquotetype"), "0");
        // 获取行程分录所有数据
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        // The current trip row is saved because the loop moves it, and it is restored after the
        // loop.
        int currentTripIndex = model.getEntryCurrentRowIndex("tripentry");
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
            DynamicObject tripEntry = tripEntrys.get(tripIndex);
            // Example: if the edited trip row is USD at 7.1, every USD trip row and each of its
            // expense rows is set to 7.1. Rows with no currency are left alone.
            DynamicObject curCurrency = (DynamicObject) model.getValue("tripcurrency", tripIndex);
            // 如果币别都不为空，且币别相等 则处理
            if (ErCommonUtils.getPk(curCurrency) != null && ErCommonUtils.getPk(currency) != null
                    && ErCommonUtils.getPk(curCurrency).compareTo(ErCommonUtils.getPk(currency)) == 0) {
                // 处理行程汇率
                if (isReimTripEntryNotRuned(tripIndex)) {
                    model.setValue("tripcurrency", currency, tripIndex);// 行程币别
                    logger.info("tripexchangerate:" + exchangeRate+";tripIndex:"+tripIndex+";");
                    model.setValue("tripexchangerate", exchangeRate, tripIndex); // 行程汇率
                    model.setValue("tripquotetype", tripQuoteType, tripIndex);// 行程报价类型
                }
                // 获取费用分录的所有分录
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                // Makes tripIndex the current trip row while its expense rows are written with the
                // two-index setValue.
                model.setEntryCurrentRowIndex("tripentry", tripIndex);
                for (int entryIndex = 0; entryIndex < entrys.size(); entryIndex++) {
                    if (isReimTripEntryEntiryNotRuned(tripIndex, entryIndex)) {
                        model.setValue("entrycurrency", currency, entryIndex, tripIndex);// 费用币别
                        logger.info("exchangerate:" + exchangeRate + ";entryIndex:" + entryIndex + ";tripIndex:" + tripIndex);
                        model.setValue("exchangerate", exchangeRate, entryIndex, tripIndex); // 费用汇率
                        // 刷新汇率类型
                        model.setValue("detailquotetype", tripQuoteType, entryIndex, tripIndex); // 费用汇率类型
                        // The expense currency property is looked up inside the trip entry's
                        // sub-entry type and passed to refreshCellFmt to format the cell for the
                        // currency.
                        DataEntityPropertyCollection entryProCollection =
                                model.getDataEntity(true).getDynamicObjectCollection("tripentry").getDynamicObjectType().getProperties();
                        // 费用币别字段
                        IDataEntityProperty entrycurrencyPro =
                                ((SubEntryProp) entryProCollection.get("entryentity")).getDynamicCollectionItemPropertyType().getProperties().get("entrycurrency");
                        refreshCellFmt(view, "entryentity", entrycurrencyPro, currency, entryIndex);
                    }

                }
            }
        }
        logger.info("结束循环");
        printInVokeCount();
        model.setEntryCurrentRowIndex("tripentry", currentTripIndex);
    }

    /**
     * Returns true for every index, so every matching trip row is written.
     */
    private static boolean isReimTripEntryNotRuned(int tripIndex) {
        return true;
    }

    /**
     * Returns true for every pair of indexes, so every expense row of a matching trip is written.
     */
    private static boolean isReimTripEntryEntiryNotRuned(int tripIndex, int entryIndex) {
        return true;
    }

    /**
     * Logs the two invocation counters kept in the thread-cache map under "reimIsPushVar", only
     * when that key exists.
     */
    private static void printInVokeCount() {
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map<String, AtomicInteger>) ThreadCache.get("reimIsPushVar");
            AtomicInteger tripEntrysCountAtomic = controlMap.get("reimTripEntryInvokeCount");
            AtomicInteger tripEntryEntirysCountAtomic = controlMap.get("reimTripEntryentityInvokeCount");
            logger.info("tripEntryInvokeCount:" + tripEntrysCountAtomic + ";tripEntryEntiryInvokeCount:" + tripEntryEntirysCountAtomic);

        }
    }

    /**
     * 刷新单元格币别
     *
     * @param view
     * @param entryName 分录名称
     * @param entrycurrencyPro
     * @param currency  币别
     * @param entryIndex 费用分录
     */
    protected static void refreshCellFmt(IFormView view, String entryName, IDataEntityProperty entrycurrencyPro, DynamicObject currency, int entryIndex) {
        // The named control is cast to EntryGrid; it must be a grid. The property's format is
        // bound to the currency and then only that cell is redrawn.
        EntryGrid entryGrid = (EntryGrid) (view.getControl(entryName));
        entryGrid.setFmtInfo(entrycurrencyPro, currency);
        entryGrid.updateCellFmt(entrycurrencyPro.getName(), entryIndex);
    }

    /**
     * 行程明细汇率币别修改后，修改费用也要修改
     *
     * @param view
     * @param model
     * @param curTripentry 编辑行程明细
     * @param curEntry     编辑费用明细
     */
    public static void refreshCurrencyShowInExpenseEntryAmount(IFormView view, IDataModel model, DynamicObject curTripentry, DynamicObject curEntry) {
        // 当前行程明细的费用明细
        DynamicObjectCollection curEntrys = curTripentry.getDynamicObjectCollection("entryentity");
        // 获取行程明细所有分录
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        // Each trip row gets its rate and quote type reset per pass, then its expense rates are
        // synced and its own currency is decided from its expense rows.
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
            BigDecimal exchangeRate = null;
            String quoteType = "0";
            DynamicObject tripEntry = tripEntrys.get(tripIndex);
            // 获取费用分录的所有分录
            DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
            // When the "tripCurrencyExrate.noControl" config is true, expense rates are not synced
            // across trips; only the trip currency step below runs.
            if (!ErStdConfig.getBoolean("tripCurrencyExrate.noControl")){
                for (int entryIndex = 0; entryIndex < entrys.size(); entryIndex++) {
                    DynamicObject currency = entrys.get(entryIndex).getDynamicObject("entrycurrency");
                    // curEntry 不为空。 说明当前是修改费用明细的币别、汇率 或者 切换到费用明细tab下修改
                    if (curEntry != null) {
                        DynamicObject curCurrency = curEntry.getDynamicObject("entrycurrency");
                        exchangeRate = curEntry.getBigDecimal("exchangerate");
                        quoteType = ObjectUtils.defaultIfNull(curEntry.getString("detailquotetype"), "0");
                        if (ErCommonUtils.getPk(currency) != null && ErCommonUtils.getPk(curCurrency) != null
                                && ErCommonUtils.getPk(currency).compareTo(ErCommonUtils.getPk(curCurrency)) == 0) {
                            model.setValue("exchangerate", exchangeRate, entryIndex, tripIndex); // 费用汇率
                        }
                    }
                    // 下面是校验费用分录的所有币别 是否与 行程汇率对应的币别 是否相同，与该币别是否相同，以该币别的汇率为当前行程币别的汇率
                    Map<Long, List<DynamicObject>> curEntryGroupCurrencyMap = curEntrys.
                            stream().collect(Collectors.groupingBy(v -> ErCommonUtils.
                                    getPk(v.getDynamicObject("entrycurrency"))));
                    // Without an edited expense row, an expense row takes the rate of the first
                    // row in the edited trip that has the same currency. Example: the edited trip
                    // has USD at 7.0, so a USD row in another trip gets 7.0.
                    if (curEntry == null && ErCommonUtils.getPk(currency) != null
                            && (curEntryGroupCurrencyMap.get(ErCommonUtils.
                            getPk(currency)) != null)) {
                        currency = entrys.get(entryIndex).getDynamicObject("entrycurrency");
                        List<DynamicObject> curEntryList = curEntryGroupCurrencyMap.get(ErCommonUtils.getPk(currency));
                        if (curEntryList != null && !curEntryList.isEmpty()) {
                            exchangeRate = curEntryList.get(0).getBigDecimal("exchangerate");
                            quoteType = ObjectUtils.defaultIfNull(curEntryList.get(0).getString("detailquotetype"), "0");
                            model.setValue("exchangerate", exchangeRate, entryIndex, tripIndex); // 费用汇率
                        }
                    }
                }
            }
            // 分组校验是否币别 每一条都不同， 若不相同 则选择与本位币一致
            Stream<DynamicObject> dynamicObjectStream = entrys.stream().filter(v -> ErCommonUtils.getPk(v.getDynamicObject("entrycurrency")) != null);
            // Expense rows of this trip are grouped by currency key, and rows without a currency
            // are left out.
            Map<Long, List<DynamicObject>> groupEntryCurrencyMap = dynamicObjectStream.collect(Collectors.groupingBy(v -> ErCommonUtils.getPk(v.getDynamicObject("entrycurrency"))));
            // 币别不全部相等 则设置 币别为 本位币
            if (groupEntryCurrencyMap.size() > 1) {
                // Mixed currencies make the trip use the header currency at rate 1.
                model.setValue("tripexchangerate", BigDecimal.ONE, tripIndex);
                model.setValue("tripcurrency",  model.getValue("currency"), tripIndex);
                model.setValue("tripquotetype", BigDecimal.ZERO, tripIndex);
            } else if (groupEntryCurrencyMap.size() == 1) {// 币别全相等 则设置 币别为 任意一条费用的币别
                // A single currency becomes the trip currency; key 0 is replaced with the header
                // currency key. The trip rate is then fetched as type 1 for that trip row, with
                // defaults of 1 and "0". A trip with no currencies keeps its current values.
                Set<Long> keySet = groupEntryCurrencyMap.keySet();
                if (keySet.iterator().hasNext()) {
                    Long currencyId = keySet.iterator().next() == 0 ? ErCommonUtils.getPk(model.getValue("currency")) :
                            keySet.iterator().next();
                    model.setValue("tripcurrency", currencyId, tripIndex);
                    // 获取当前行 行程改变后的汇率 和 汇率类型
                    DynamicObject cuentry = model.getDataEntity().getDynamicObjectCollection("tripentry").get(tripIndex);
                    Map<String, Object> exchangeMap = getCurrentEntryExchangeRate(currencyId, model,cuentry,1);
                    BigDecimal tripExchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                    String tripQuoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
                    // 设置 行程汇率、行程汇率类型
                    model.setValue("tripquotetype", tripQuoteType, tripIndex);
                    model.setValue("tripexchangerate", tripExchangeRate, tripIndex); // 行程汇率
                }
            }
            IDataEntityProperty entrycurrencyPro = model.getDataEntity(true).getDynamicObjectCollection("tripentry").
                    getDynamicObjectType().getProperties().get("tripcurrency");
            // Redraws the trip currency cell for this trip row with the currency now held.
            refreshCellFmt(view, "tripentry", entrycurrencyPro, (DynamicObject) model.getValue("tripcurrency", tripIndex), tripIndex);
        }

        logger.info("结束循环");
    }

    /**
     * 重算报销类型的金额字段
     *
     * @param view
     * @param model
     */
    @SdkDeprecated
    public static void recalcReimburseAmountField(IFormView view, IDataModel model, boolean needRecalculate) {
        // Recalculates every trip row of the bill; needRecalculate is only passed through to the
        // per-trip overload.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripEntrys == null) {
            return;
        }
        // Current trip row index, used at the end to reselect the same card.
        int oldTripEntryRowIndex = model.getEntryCurrentRowIndex("tripentry");
        for (int tripEntryRowIndex = 0; tripEntryRowIndex < tripEntrys.size(); tripEntryRowIndex++) {
            int parentIndex = tripEntryRowIndex; // lambda 中需使用不可变的行程索引
            DynamicObjectCollection entryItemEntrys =
                tripEntrys.get(tripEntryRowIndex).getDynamicObjectCollection("entryentity");
            if (entryItemEntrys == null || entryItemEntrys.isEmpty()) {
                // Trips without expense rows still get their totals refreshed.
                updateTripEntryAndHeadAmount(view, model, tripEntryRowIndex); // 没有分录也需要执行，否则出差金额会是0
            } else {
                // Index list 0..n-1 covering every expense row of the trip.
                List<Integer> entryItemRows = Stream.iterate(0, i -> i + 1).limit(entryItemEntrys.size()).collect(Collectors.toList());
                recalcReimburseAmountField(view, model, tripEntryRowIndex, entryItemRows, needRecalculate);
                entryItemRows.forEach(rowIndex -> {
                    // 审批税金每次重算都需要获取最新的值
                    model.setValue("approvetax", model.getValue("taxamount", rowIndex, parentIndex), rowIndex, parentIndex);
                });
            }
        }
        logger.info("结束循环");

        // tripentry是选项卡分录，这里恢复原选中的行程卡片
        Control tripEntry = view.getControl("tripentry");
        // The card is reselected only when the control is a CardEntry; other controls are left as
        // they are.
        if (tripEntry instanceof CardEntry) {
            ((CardEntry)tripEntry).selectCard(oldTripEntryRowIndex);
        }
    }

    /**
     * 重新计算分录金额
     *
     * @param model
     * @param tripEntryRowIndex 行程明细行索引
     */
    public static void recalcReimburseAmountField(IFormView view, IDataModel model, int tripEntryRowIndex,
        List<Integer> entryItemRows, boolean needRecalculate) {
        DynamicObject dataEntity = model.getDataEntity(true);
        int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();
        // An empty trip entry or an out-of-range trip index leaves everything unchanged.
        if (!(tripEntrySize > 0) || tripEntrySize <= tripEntryRowIndex){
            return;
        }
        // 批量设值期间不触发值更新事件
        model.beginInit();
        DynamicObjectCollection reimburseDetails =
            dataEntity.getDynamicObjectCollection("tripentry").get(tripEntryRowIndex).getDynamicObjectCollection("entryentity");
        if (!reimburseDetails.isEmpty()) {

            // Each listed index must exist in the trip's expense rows, since it is passed to get
            // directly.
            for (Integer i : entryItemRows){
                DynamicObject reimburseDetail = reimburseDetails.get(i);
                BigDecimal reimburseAmountOri = reimburseDetail.getBigDecimal("orientryamount");
                BigDecimal reimburseAppAmountOri = reimburseDetail.getBigDecimal("orientryappamount");
                BigDecimal exchangeRate = reimburseDetail.getBigDecimal("exchangerate");
                String detailQuoteType =
                    ObjectUtils.defaultIfNull(reimburseDetail.getString("detailquotetype"), "0");

                //本位币"currency"精度
                int precision = AmountUtils.getCurrencyPrecision(model, "currency");
                // Original and approved original amounts are converted with the row's own rate and
                // quote type at header-currency precision.
                BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(reimburseAmountOri, exchangeRate, precision, detailQuoteType);
                BigDecimal currencyAppAmount =
                        AmountUtils.getCurrencyAmount(reimburseAppAmountOri, exchangeRate, precision, detailQuoteType);

                // 重算报销类型的本位币金额、本位币审批金额
                model.setValue("entryamount", currencyAmount,i, tripEntryRowIndex);
                model.setValue("entryappamount", currencyAppAmount,i, tripEntryRowIndex);
            }
        }
        // 结束批量设值
        model.endInit();

        // The deductible-tax total is set after endInit, so its change handling runs.
        model.setValue("tripdeductibletax", sumAmountBy(reimburseDetails, "deductibletax"), tripEntryRowIndex);
        // Cells are redrawn for the listed rows because their base amounts were set silently.
        entryItemRows.forEach(rowIndex -> {
            // 刷新本位币金额字段的界面显示
            ErCommonUtils.updateView(view, rowIndex,
                tripEntryRowIndex, new String[] {"entryamount", "entryappamount"});
        });

        // 更新行程金额标题行
        updateTripEntryAndHeadAmount(view, model, tripEntryRowIndex);
    }

    /**
     * 更新行程明细标题行和行程明细的最下边金额汇总标题<br/>
     * 1. 更新行程明细行标题行<br/>
     * 2. 更新界面行程明细最下边的金额汇总<br/>
     * 3. 更新单据头 合计金额、合计审批金额字段<br/>
     *
     * @param view
     * @param model
     * @param entryRowIndex 只处理指定行的标题
     */
    @SdkDeprecated
    public static void updateTripEntryAndHeadAmount(IFormView view, IDataModel model, int entryRowIndex) {

        // Sums the trip's expense rows into its trip-row totals, then refreshes header totals,
        // labels and the offset total.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection reimburseDetails =
                dataEntity.getDynamicObjectCollection("tripentry").get(entryRowIndex).getDynamicObjectCollection("entryentity");
        model.beginInit();
        // Original and base tax totals are both summed from taxamount, and both no-tax totals from
        // notaxamount.
        model.setValue("triporiamount", sumAmountBy(reimburseDetails, "orientryamount"), entryRowIndex);
        model.setValue("tripamount", sumAmountBy(reimburseDetails, "entryamount"), entryRowIndex);
        model.setValue("taxamounttotalori", sumAmountBy(reimburseDetails, "taxamount"), entryRowIndex);
        model.setValue("taxamounttotal", sumAmountBy(reimburseDetails, "taxamount"), entryRowIndex);
        model.setValue("notaxamounttotalori", sumAmountBy(reimburseDetails, "notaxamount"), entryRowIndex);
        model.setValue("notaxamounttotal", sumAmountBy(reimburseDetails, "notaxamount"), entryRowIndex);
        // The dirty flag is saved and restored around these two totals, so writing them alone does
        // not mark the bill as changed.
        boolean ischanged = model.getDataChanged();
        model.setValue("tripappnottaxamount", sumAmountBy(reimburseDetails, "curprice"), entryRowIndex);
        // 可抵扣税额合计
        model.setValue("tripdeductibletax", sumAmountBy(reimburseDetails, "deductibletax"), entryRowIndex);
        model.setDataChanged(ischanged);
        model.endInit();
        // Header totals are recomputed after the silent trip writes, so they include this trip's
        // new sums.
        updateTitleAmountTotal(model);
        model.setValue("tripapporiamount", sumAmountBy(reimburseDetails, "orientryappamount"), entryRowIndex);
        // 先静默置为-1，再设值以确保触发值变更
        model.beginInit();
        // Example: if the trip's approved total was 500 and is still 500, setting -1 first and
        // then 500 still counts as a change.
        model.setValue("tripappamount", new BigDecimal(-1),  entryRowIndex);
        model.endInit();
        model.setValue("tripappamount", sumAmountBy(reimburseDetails, "entryappamount"),  entryRowIndex);

        // Refreshes the trip total labels from the new expense sums.
        updateTripEntryTitleAmountLabel(view, model);

        updateExpenseDetailAmountLabelForMob(view, model);

        // 行程明细更新
        ErCommonUtils.updateView(view, entryRowIndex, new String[] {"tripcurrency",
                "triporiamount", "tripamount", "taxamounttotalori", "taxamounttotal", "notaxamounttotalori", "notaxamounttotal",
                "tripdeductibletax", "tripappnottaxamount"});
	    // 冲销金额合计（公共字段）
        BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, view);
	    // Offset total from ReimburseUtils, written to the header with its change handling.
	    model.setValue("totaloffsetamount", totalOffsetAmount);
	    // Refreshes the no-tax approved and deductible-tax labels for this trip row.
	    CalculateTripSumUtil.setLabelTripappnottaxamount(view, entryRowIndex);
	    CalculateTripSumUtil.setLabelTripdeductibletax(view, entryRowIndex);
    }

    /**
     * 更新审批行程下面的标签页，合计 xxx
     * (移动端界面变化，删除了 金额，审批本位币 标签，只展示了总金额标签)
     * @param view
     * @param model
     */
    @SdkDeprecated
    public static void updateExpenseDetailAmountLabelForMob(IFormView view, IDataModel model ){

        // 显示金额
        Label tripEntryAmountTotalLable = (Label)view.getControl("totalamountlab");
        // The label is updated only when a "totalamountlab" control exists on the view.
        if (tripEntryAmountTotalLable != null) {
            DynamicObject dataEntity = model.getDataEntity(true);
            // The label reflects only the currently selected trip row.
            int tripEntryRowIndex = model.getEntryCurrentRowIndex("tripentry");
            DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
            if (!tripEntry.isEmpty()) {
                List<DynamicObject> entryEntitys =
                    tripEntry.get(tripEntryRowIndex).getDynamicObjectCollection("entryentity");
                // The label sums the base amount (entryamount), not the approved amount; it stays
                // empty when the header has no currency.
                BigDecimal reimburseAppAmountTotal = sumAmountBy(entryEntitys, "entryamount");
                DynamicObject currency = (DynamicObject)model.getValue("currency");
                String moneyStringWithSymbol = "";
                if (currency != null){
                    CurrencyBO currencyBO = new CurrencyBO((Long)currency.getPkValue());
                    moneyStringWithSymbol = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyBO, reimburseAppAmountTotal);
                }
                tripEntryAmountTotalLable.setText(moneyStringWithSymbol);
            }
        }
    }

    /**
     * 更新整个报销单所有行程的 报销金额、审批金额
     * 
     * @param model
     * @return
     */
    public static TitleAmountTotalBO updateTitleAmountTotal(IDataModel model) {
        // Totals span the expense rows of every trip row.
        DynamicObject dataEntity = model.getDataEntity(true);
        // 累计计算所有行程明细
        List<DynamicObject> entryEntitys = dataEntity.getDynamicObjectCollection("tripentry").stream()
            .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        // 月结的合计
        List<DynamicObject> monthEntryEntitys = entryEntitys.stream().filter(x -> "2".equals(x.getString("settlementtype"))).collect(Collectors.toList());
        BigDecimal reimburseMonthMountTotal = sumAmountBy(monthEntryEntitys, "entryappamount");
        model.setValue("monthsettleamount", reimburseMonthMountTotal);
        BigDecimal reimburseAmountTotal = sumAmountBy(entryEntitys, "entryamount");
        BigDecimal reimburseAppAmountTotal = sumAmountBy(entryEntitys, "entryappamount");
        // Header amount is the sum of entryamount and header approved amount is the sum of
        // entryappamount over all rows.
        model.setValue("amount", reimburseAmountTotal);
        model.setValue("approveamount", reimburseAppAmountTotal);

        return new TitleAmountTotalBO(reimburseAmountTotal, reimburseAppAmountTotal);
    }


    /**
     * 更新行程明细下面的标签页，合计 金额 xxx  审批本位币 yyy
     * 
     * @param model
     * @param view
     */
    public static void updateTripEntryTitleAmountLabel(IFormView view, IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);
        // 报销金额合计，这个是前端标签，不在数据实体里，追加了标签
        Label tripEntryAmountTotalLable = (Label)view.getControl("totaltripamtlabel");
        Label tripEntryAppAmountTotalLable = (Label)view.getControl("totaltripappamtlabel");
        // Returns when neither total label exists on the view.
        if (tripEntryAmountTotalLable == null && tripEntryAppAmountTotalLable == null) {
            return;
        }

        List<DynamicObject> entryEntitys = dataEntity.getDynamicObjectCollection("tripentry")
                .stream().flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        // 审批金额合计
        BigDecimal reimburseAppAmountTotal = sumAmountBy(entryEntitys, "entryappamount");
        BigDecimal reimburseAmountTotal = sumAmountBy(entryEntitys, "entryamount");
        DynamicObject companyCurrencyDO = dataEntity.getDynamicObject("currency");
        // Without a header currency, the labels keep their old text.
        if (companyCurrencyDO != null){
            CurrencyBO currencyBO = new CurrencyBO((Long)companyCurrencyDO.getPkValue());
            if (tripEntryAmountTotalLable != null) {
                tripEntryAmountTotalLable.setText(AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyBO, reimburseAmountTotal));
            }
            if (tripEntryAppAmountTotalLable != null) {
                tripEntryAppAmountTotalLable.setText(AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currencyBO, reimburseAppAmountTotal));
            }
        }
    }

    /**
     * 累加某个金额字段
     * 
     * @param entryEntities
     * @param fieldName
     * @return
     */
    @SdkDeprecated
    public static BigDecimal sumAmountBy(Collection<DynamicObject> entryEntities, String fieldName) {
        // A null or empty collection sums to zero.
        if (entryEntities == null || entryEntities.isEmpty()) {
            return BigDecimal.ZERO;
        }

        // A row whose field is null makes the sum throw NullPointerException.
        return entryEntities.stream().map(entryentity -> entryentity.getBigDecimal(fieldName)).reduce((a, b) -> a.add(b))
            .orElse(BigDecimal.ZERO);
    }

    /**
     * 标题金额合计对象
     */
    static class TitleAmountTotalBO{
        /**
         * 合计报销金额
         */
        private BigDecimal Amount;
        /**
         * 合计审批金额
         */
        private BigDecimal ApproveAmount;

        public TitleAmountTotalBO(BigDecimal amount, BigDecimal approveAmount) {
            Amount = amount;
            ApproveAmount = approveAmount;
        }

        public BigDecimal getAmount() {
            return Amount;
        }

        public BigDecimal getApproveAmount() {
            return ApproveAmount;
        }
    }

    /**
     * 根据币别，获取对应汇率
     * 
     * @param model
     * @param currencyDOId 币别ID
     * @return
     */
    @Deprecated
    public static BigDecimal getCurrentEntryExchangeRate(IDataModel model, long currencyDOId) {
        // Rate from the given currency to the header currency, with 1 when the lookup has none.
        DynamicObject companyDO = (DynamicObject)model.getValue("company");
        DynamicObject companyCurrencyDO = (DynamicObject)model.getValue("currency");
        DynamicObject costCompany = (DynamicObject)model.getValue("costcompany"); // 费用承担公司
        Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(companyDO,
            costCompany, currencyDOId, ErCommonUtils.getPk(companyCurrencyDO), model);
        return ObjectUtils.defaultIfNull((BigDecimal)exchangeRateAndQuoteType.get("exchangeRate"),
            BigDecimal.ONE);
    }

    /**
     * 根据币别，获取对应汇率
     *
     * @param model
     * @param currencyDOId 币别ID
     * @return  Map
     */
    public static Map<String, Object> getCurrentEntryExchangeRate(long currencyDOId, IDataModel model) {
        // Returns the full lookup map, which may include the quote type as well as the rate.
        DynamicObject companyDO = (DynamicObject)model.getValue("company");
        DynamicObject companyCurrencyDO = (DynamicObject)model.getValue("currency");
        DynamicObject costCompany = (DynamicObject)model.getValue("costcompany"); // 费用承担公司
        return CommonServiceHelper.getExchangeRateFromSysParams(companyDO,
            costCompany, currencyDOId, ErCommonUtils.getPk(companyCurrencyDO), model);
    }

	/**
	 * 根据币别，获取对应汇率
	 *
	 * @param model
	 * @param currencyDOId 币别ID
	 * @return Map
	 */
	public static Map<String, Object> getCurrentEntryExchangeRate(long currencyDOId, IDataModel model, DynamicObject curentry, int type) {
		// Adds the current row, the bill's bizdate and the rate type to the lookup.
		DynamicObject companyDO = (DynamicObject) model.getValue("company");
		DynamicObject companyCurrencyDO = (DynamicObject) model.getValue("currency");
		DynamicObject costCompany = (DynamicObject) model.getValue("costcompany"); // 费用承担公司
		return CommonServiceHelper.getExchangeRateFromSysParams(companyDO,
			costCompany, currencyDOId, ErCommonUtils.getPk(companyCurrencyDO), curentry, model.getValue("bizdate"), type);
	}

    /**
     * 收款明细 收款本位币汇率变化处理
     *
     * @param propValue
     * @param rowIndex
     * @param model
     */
    @SdkDeprecated
    public static void accExchangeRateChange(Object propValue, int rowIndex, IDataModel model, IFormView view) {
        // This and the next two methods each build a new ReceiveEntryPropChange over the model and
        // forward the call.
        new ReceiveEntryPropChange(model).accExchangeRateChange(propValue, rowIndex, view);
    }

    /**
     * 收款明细的收款原币金额变化处理
     *
     * @param propValue
     * @param rowIndex
     * @param model
     */
    @SdkDeprecated
    public static void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        new ReceiveEntryPropChange(model).orireceiveamountChange(propValue, rowIndex);
    }

    /**
     * 差异处理
     *
     * @param model
     * @param accountentry       明细行标识
     * @param accReceiveamount   收款金额
     * @param accOriReceiveAmount 收款原币金额
     * @param accExchangeRate    汇率
     * @param currency
     */
    @SdkDeprecated
    public static void handleDiiff(IDataModel model, String accountentry, String accReceiveamount, String accOriReceiveAmount, String accExchangeRate, String currency) {
        new ReceiveEntryPropChange(model).handleDiiff(accountentry, accReceiveamount, accOriReceiveAmount, accExchangeRate, currency);
    }

    /**
     * 获取现金金额
     *
     * @param model IDataModel
     * @return 现金金额
     */
    @SdkDeprecated
    public static BigDecimal getCashAmount(IDataModel model) {
        // Unlisted bill types return zero.
        BigDecimal cashAmount = BigDecimal.ZERO;
        String name = model.getDataEntityType().getName();

        if (ErEntityTypeUtils.isDailyLoanBill(name) || ErEntityTypeUtils.isTripReqBill(name)
                || ErEntityTypeUtils.isPrePayBill(name)) {
            // Loan, trip-request and prepay bills keep their cash amount in approveamount.
            cashAmount = (BigDecimal) model.getValue("approveamount");
        } else if (ErEntityTypeUtils.isDailyReimburseBill(name)) {
            cashAmount = (BigDecimal) model.getValue("payamount");
        } else if (ErEntityTypeUtils.isPublicReimburseBill(name)) {
            cashAmount = (BigDecimal) model.getValue("payamount");
        } else if (ErEntityTypeUtils.isTripReimburseBill(name) || ErEntityTypeUtils.isCardGridTripReimburseBill(name)) {
            // Trip and card-grid trip reimbursement bills use encashamount.
            cashAmount = (BigDecimal) model.getValue("encashamount");
        }

        return cashAmount;
    }

    /**
     * 设置现金金额
     *
     * @param model      IDataModel
     * @param cashAmount 现金金额
     */
    public static void setCashAmount(IDataModel model, BigDecimal cashAmount) {
        // Unlike getCashAmount, prepay and card-grid trip reimbursement names match no branch, so
        // nothing is written for them.
        String name = model.getDataEntityType().getName();
        if (ErEntityTypeUtils.isDailyLoanBill(name) || ErEntityTypeUtils.isTripReqBill(name)) {
            model.setValue("approveamount", cashAmount);
        } else if (ErEntityTypeUtils.isDailyReimburseBill(name)) {
            model.setValue("payamount", cashAmount);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(name)) {
            model.setValue("payamount", cashAmount);
        } else if (ErEntityTypeUtils.isTripReimburseBill(name)) {
            model.setValue("encashamount", cashAmount);
        }
    }

    /**
     * 更新审批信息(移动端用)
     *
     * @param model
     * @param rowIndex
     * @param needRecalculate
     */
    public static void updateTripApproveInfo(IDataModel model, IFormView view, int parentIndex, int rowIndex,
        boolean needRecalculate) {
        // 原币发票金额（原币）：原币
        BigDecimal expenseAmount = (BigDecimal)model.getValue("orientryamount", rowIndex, parentIndex);
        // 原币出差审批金额（原币）：原币
		BigDecimal expenseAmountAppOri;
        // Without an approved original field, the invoice original amount stands in for it.
        if (model.getProperty("orientryappamount") != null) {
			expenseAmountAppOri = (BigDecimal) model.getValue("orientryappamount", rowIndex, parentIndex);
		} else {
			expenseAmountAppOri = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
		}

        BigDecimal expenseTaxrate = (BigDecimal)model.getValue("taxrate", rowIndex, parentIndex);
        String itemFrom = (String)model.getValue("itemfrom", rowIndex, parentIndex);
        // 0.13
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
        // 费用原币金额币别(多币别/币别项目精度 (行程币别明细需要区分报销金额字段)
        DynamicObject expenseCurrencyDO = (DynamicObject)model.getValue("entrycurrency", rowIndex, parentIndex);
        // Decimal places of the expense currency are used for the approved tax.
        int precision = expenseCurrencyDO.getInt("amtprecision");
        // 机建费金额
        BigDecimal airportConstructionAmount =
            (BigDecimal)model.getValue("airportconstructionfee", rowIndex, parentIndex);
        // (原币费用审批金额 - 机建费金额) * 税率 / (1 + 税率)
        BigDecimal appTaxAmount = (expenseAmountAppOri.subtract(airportConstructionAmount)).multiply(expenseTaxrate)
                .divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
        // Example: approved 1130, no airport fee and rate 13 (0.13) give 1130 × 0.13 / 1.13 =
        // 130.00.
        BigDecimal taxAmount = (BigDecimal)model.getValue("taxamount", rowIndex, parentIndex);
        // 差异金额清零
        BigDecimal difClear = ErStdConfig.taxDifferenceClear();
        // 审批税金大于税额，或与税额的差异不超过清零金额时，取税额
        if (appTaxAmount.compareTo(taxAmount) > 0 || taxAmount.subtract(appTaxAmount).compareTo(difClear) <= 0) {
            // Example: tax 130, computed 129.99 and clear threshold 0.05 give a gap of 0.01,
            // within 0.05, so 130 is used.
            appTaxAmount = taxAmount;
        }
        // 设置审批税金
        if (needRecalculate && !ItemFrom.TripBusiness.getValue().equals(itemFrom)) {
            // 非行程类型、行程会写的数据，直接设置审批税金即可。
            model.setValue("approvetax", appTaxAmount, rowIndex, parentIndex);
        }
    }

    /**
     * 更新审批信息-本位币金额
     *
     * @param model
     * @param rowIndex
     * @param needRecalculate
     */
    @SdkDeprecated
    public static void updateApproveInfo(IDataModel model, int rowIndex, boolean needRecalculate) {
        // 不需要核算则返回
        if (!needRecalculate) {
            // The row is left as is unless a recalculation is requested.
            return;
        }
        // All five fields must exist on the model, otherwise no approved tax is written.
        if (!ErCommonUtils.
                hasProperties(model, "expenseamount", "expeapproveamount", "taxrate", "entrycurrency", "approvetax")) {
            return;
        }
        // 差异金额清零
        BigDecimal difClear = ErStdConfig.taxDifferenceClear();
        // 原币费用审批金额
        BigDecimal expenseAmountAppOri = (BigDecimal)model.getValue("expeapproveamount", rowIndex);
        // Tax rate is held as a percentage and scaled to a 4-place fraction before use.
        BigDecimal expenseTaxrate = (BigDecimal)model.getValue("taxrate", rowIndex);
        // 0.13
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
        // 费用原币金额币别(多币别/币别项目精度 (行程币别明细需要区分报销金额字段)
        DynamicObject expenseCurrencyDO = (DynamicObject)model.getValue("entrycurrency", rowIndex);
        // A row without a currency has no precision to round to, so it is left unchanged.
        if (expenseCurrencyDO == null) {
            return;
        }
        int precision = expenseCurrencyDO.getInt("amtprecision");
        // 机建费金额
        IDataEntityProperty airportconstructionfee = model.getProperty("airportconstructionfee");
        // Models without the airport construction fee count it as zero.
        BigDecimal airportConstructionAmount = BigDecimal.ZERO;
        if (airportconstructionfee != null) {
            airportConstructionAmount = (BigDecimal)model.getValue("airportconstructionfee", rowIndex);
        }
        // 原币审批税金：(原币费用审批金额 - 机建费金额) * 税率 / (1 + 税率)
        BigDecimal appTaxAmount = (expenseAmountAppOri.subtract(airportConstructionAmount)).multiply(expenseTaxrate)
            .divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
        // Example: approved 1080, airport fee 50 and 9 percent give 1030 × 0.09 / 1.09 = 85.05. A
        // tax of 85.07 with a 0.05 threshold replaces it with 85.07.
        BigDecimal taxAmount = (BigDecimal)model.getValue("taxamount", rowIndex);
        // 审批税金大于税额，或与税额的差异不超过清零金额时，取税额
        if (appTaxAmount.compareTo(taxAmount) > 0 || taxAmount.subtract(appTaxAmount).compareTo(difClear) <= 0) {
            appTaxAmount = taxAmount;
        }
        model.setValue("approvetax", appTaxAmount, rowIndex);
    }

    public static void updateInOutAmount(IDataModel model, int rowIndex, int parentIndex,
        ChangeField changeFieldType) {
        // 取 转入暂计费用的可抵扣税计算公式
        String formulaType = ErStdConfig.get("transferouttax.formula");
        // The transfer-out formula comes from configuration.
        AmountFunction formulaFunction = ErStdConfig.getInoutAmountFormulaFunction();
        // Models without the transfer-out field are skipped.
        if (model.getProperty("iteminoutamount") == null) {
            return;
        }
        // 转出金额变化字段类型为不设置，而且字段类型不是 转出金额变化字段类型 ，也不是 扣税类型，那就不刷新
        if (changeFieldType != ChangeField.All && !formulaType.equalsIgnoreCase(changeFieldType.getValue())
                && ChangeField.DEDUCTIBLE_TAX != changeFieldType) {
            // Work goes on only for ChangeField.All, for a change type whose value matches the
            // configured formula (case-insensitive), or for deductible-tax changes.
            return;
        }
        BigDecimal offsetAmount;
        BigDecimal taxAmount;
        BigDecimal approveTax;
        if (model.getDataEntity(true).getDynamicObjectType().getProperty("expenseentryentity") != null) {
            offsetAmount = (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex);
            taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
            approveTax = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);
        } else {
            offsetAmount = (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex);
            taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
            approveTax = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);
        }
        // 按配置的公式计算转出金额
        BigDecimal outAmount = (BigDecimal) formulaFunction.cal(taxAmount, approveTax, offsetAmount);
        // Zero or negative results are stored as zero.
        if (BigDecimal.ZERO.compareTo(outAmount) >= 0) {
            outAmount = BigDecimal.ZERO;
        }

        logger.info("updateInOutAmount changeFieldType: " + changeFieldType.getField() + "   ,outAmount: " + outAmount);
        model.setValue("iteminoutamount", outAmount, rowIndex, parentIndex);

    }

    public static void updateInOutAmount(DynamicObject item, DynamicObject costcompany, DynamicObject company,
        ChangeField changeFieldType) {
        // Same change-type filter as the model variant, but the result is written onto the given
        // item object.
        String formulaType = ErStdConfig.get("transferouttax.formula");
        if (changeFieldType != ChangeField.All && !formulaType.equalsIgnoreCase(changeFieldType.getValue())
                && ChangeField.DEDUCTIBLE_TAX != changeFieldType) {
            return;
        }

        BigDecimal taxAmount = item.getBigDecimal("taxamount");
        BigDecimal approveTax = item.getBigDecimal("approvetax");
        BigDecimal deductibleTax = item.getBigDecimal("deductibletax");
        BigDecimal inOutAmount;
        // With the TAX_AMOUNT formula, transfer-out = tax − deductible; otherwise approved tax −
        // deductible. Example: tax 130, approved 120, deductible 100 give 30 or 20.
        if (StringUtils.equalsIgnoreCase(formulaType, ChangeField.TAX_AMOUNT.getValue())) {
            inOutAmount = taxAmount.subtract(deductibleTax);
        } else {
            inOutAmount = approveTax.subtract(deductibleTax);
        }
        // Zero is stored when the result is not positive or when the company and cost company do
        // not pass the deductible-taxpayer check.
        if (BigDecimal.ZERO.compareTo(inOutAmount) >= 0
                || !InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany))) {
            inOutAmount = BigDecimal.ZERO;
        }

        logger.info("updateInOutAmount item changeFieldType: " + changeFieldType.getField() + "   ,inOutAmount: "
                + inOutAmount);
        item.set("iteminoutamount", inOutAmount);

    }

    /**
     * With formula "1", no-tax = approved − deductible tax; otherwise approved − approved tax.
     * Example: 1130 with deductible 100 gives 1030, or with approved tax 130 gives 1000.
     */
    @SdkDeprecated
    public static BigDecimal getNoTaxAmount(BigDecimal approveAmount, BigDecimal deTaxAmount, BigDecimal approveTax) {
        BigDecimal chaTaxAmount;
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
        //如果 approve.tax.formula 参数为 1 的时候 最终的不含税金额
        if (StringUtils.equals(approveTaxFormulaType, "1")) {
            chaTaxAmount = approveAmount.subtract(deTaxAmount);
        } else {
            chaTaxAmount = approveAmount.subtract(approveTax);
        }
        return chaTaxAmount;
    }

    /**
     * 更新不含税金额
     *
     * @param model
     * @param entryName
     * @param oriAppAmountFieldName 发票审批原币金额字段
     * @param rowIndex
     */
    @Deprecated
    public static void updatePrice(IDataModel model, IFormView view, String entryName, String oriAppAmountFieldName,
        int rowIndex, String currencyField, boolean isTrip) {
        logger.info("kd.fi.er.business.utils.AmountChangeUtil.updatePrice 该方法已废弃,请使用新方法");
        int currentRowIndex = rowIndex;
        // Index -1 means the entry's currently selected row.
        if (rowIndex == -1) {
            // 当前在行程明细下的默认行
            currentRowIndex = model.getEntryCurrentRowIndex(entryName);
        }
        DynamicObject currentRowEntity = model.getEntryRowEntity(entryName, currentRowIndex);
        // 发票审批金额(原币)
        BigDecimal expeapproveAmount = currentRowEntity.getBigDecimal(oriAppAmountFieldName);
        // 可抵扣税额(原币) 若存在 可抵扣税额(原币) 则处理并赋值 不含税
        boolean existDeductible = true;
        IDataEntityProperty deductibleTaxProp =
            model.getDataEntity(true).getDynamicObjectCollection(entryName).getDynamicObjectType().getProperties().get("deductibletax");
        // Rows whose type lacks deductibletax use approved tax in the formula "1" branch.
        if (deductibleTaxProp == null) {
            existDeductible = false;
        }
        String formulaType = ErStdConfig.getApproveTaxFormulaType();
        // 审批税金
        BigDecimal price;
        if (StringUtils.equals(formulaType, "1")) {
            //判断是否管理了可抵扣税额
            BigDecimal tax;
            if (existDeductible) {
                tax = currentRowEntity.getBigDecimal("deductibletax");
            } else {
                // 获取审批税金 这里默认是存在审批税金，较旧数据可能不存在审批税金可抵扣税额数据
                // 原币不含税金额
                tax = currentRowEntity.getBigDecimal("approvetax");
            }
            price = expeapproveAmount.subtract(tax);
        } else {
            BigDecimal approveTax = currentRowEntity.getBigDecimal("approvetax");// 获取审批税金 原币精度
            price = expeapproveAmount.subtract(approveTax);
        }
        // Price is written with a single row index, and base price is converted with parent index
        // -1.
        model.setValue("price", price, currentRowIndex);
        // 本位币不含税金额
        setCurPrice(model, view, price, currentRowIndex,  -1, currencyField);
    }

    /**
     * 更新不含税金额
     *
     * @param model
     * @param entryName
     * @param oriAppAmountFieldName 发票审批原币金额字段
     * @param rowIndex
     * @param parentIndex 审批行程下标（日常报销的parentIndex = -1）
     * @param currencyField
     * @param changeField
     */
    public static void updatePrice(IDataModel model, IFormView view, String entryName, String oriAppAmountFieldName,
        int rowIndex, int parentIndex, String currencyField, ChangeField changeField) {
        // At debug data-log level the full call stack is logged, to trace what triggered the price
        // refresh.
        String logLevel = LogUtils.getDataLogLevel();
        if ("debug".equals(logLevel)) {
            String logInfo = LogUtils.LogStackTraceStr(Thread.currentThread().getStackTrace());
            logger.info("核定不含税金额刷新堆栈：" + logInfo);
        }
        int currentRowIndex = rowIndex;
        if (rowIndex == -1) {
            // 当前在行程明细下的默认行
            currentRowIndex = model.getEntryCurrentRowIndex(entryName);
        }
        DynamicObject currentRowEntity = model.getEntryRowEntity(entryName, currentRowIndex, parentIndex);
        // 发票审批金额(原币)
        BigDecimal expeapproveAmount = currentRowEntity.getBigDecimal(oriAppAmountFieldName);
        // 可抵扣税额(原币) 若存在 可抵扣税额(原币) 则处理并赋值 不含税
        boolean existDeductible = true;
        boolean existApproveTax = true;
        boolean existPrice = true;
        DataEntityPropertyCollection properties = currentRowEntity.getDynamicObjectType().getProperties();
        IDataEntityProperty deductibleTaxProp = properties.get("deductibletax");
        if (deductibleTaxProp == null) {
            existDeductible = false;
        }
        // 审批税金决定不含税金额的变更物理属性
        IDataEntityProperty approveTaxProp = properties.get("approvetax");
        if (approveTaxProp == null) {
            existApproveTax = false;
        }
		IDataEntityProperty priceProp = properties.get("price");
		if (priceProp == null) {
			existPrice = false;
		}
        // Returns when the row has no price field, or has neither approved tax nor deductible tax.
        if ((!existApproveTax && !existDeductible) || !existPrice) {
            return;
        }
        String formulaType = ErStdConfig.getApproveTaxFormulaType();
		logger.info("核定不含税金额刷新 formulaType:" + formulaType + ",changeField:" + changeField.getField());
        // 发票 + 扣税金额 --> 变不含税金额
        if (StringUtils.equals(formulaType, "1")
            && (ChangeField.APPROVE_TAX != changeField || (ChangeField.APPROVE_TAX == changeField && !existDeductible))) {
            // Formula "1" runs unless approved tax changed while deductible tax exists, since in
            // that case price depends on deductible tax only.
            BigDecimal tax;
            if (existDeductible) {
                tax = currentRowEntity.getBigDecimal("deductibletax");
            } else {
                // 获取审批税金
                // 原币不含税金额
                tax = currentRowEntity.getBigDecimal("approvetax");
            }
            // Example: approved 1130 with deductible 100 gives price 1030.
            BigDecimal price = expeapproveAmount.subtract(tax);
            model.setValue("price", price, currentRowIndex, parentIndex);
            // 本位币不含税金额
            setCurPrice(model, view, price, currentRowIndex,  parentIndex, currencyField);
			logger.info(
                "核定不含税金额刷新 tax:" + tax + ",price:" + price + ",currentRowIndex:" + currentRowIndex + ",parentIndex"
                    + parentIndex);
        } else if (StringUtils.equals(formulaType, "2")
                && ChangeField.DEDUCTIBLE_TAX != changeField) { // 不含税 == 发票 - 审批税金
            // 获取审批税金
            // 原币不含税金额
            BigDecimal approveTax = currentRowEntity.getBigDecimal("approvetax");
            // Formula "2" ignores deductible-tax changes. Example: 1130 − 130 = 1000, and a
            // card-grid bill with second approved tax 20 gives 980. Other formula values write
            // nothing.
            BigDecimal price = expeapproveAmount.subtract(approveTax);
            // 卡片式差旅报销单还需扣减第二审批税金
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
                price = price.subtract(currentRowEntity.getBigDecimal("approvetaxtwo"));
            }
            model.setValue("price", price, currentRowIndex, parentIndex);
            // 本位币不含税金额
            setCurPrice(model, view, price, currentRowIndex,  parentIndex, currencyField);
			logger.info(
				"核定不含税金额刷新 approveTax:" + approveTax + ",price:" + price + ",currentRowIndex:" + currentRowIndex
					+ ",parentIndex" + parentIndex);
		}
    }

    @Deprecated
    public static void setCurPrice(IDataModel model, IFormView view, BigDecimal price, int rowIndex,
        String currencyField) {
        // Does nothing when the price is null or the model has no curprice field.
        IDataEntityProperty curPriceProp = model.getProperty("curprice");
        if (price == null || curPriceProp == null) {
            return;
        }
        BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate", rowIndex);
		// A zero rate is replaced with 1, so the division below cannot fail on zero.
		exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) != 0 ? exchangeRate : BigDecimal.ONE;
        String quoteTypeField = "expquotetype";
        // Trip reimbursement bills keep the quote type in detailquotetype; other bills use
        // expquotetype.
        if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
            quoteTypeField = "detailquotetype";
        }
        String quoteType = model.getProperty(quoteTypeField) == null ? "0" :
                ObjectUtils.defaultIfNull((String) model.getValue(quoteTypeField, rowIndex), "0");
        BigDecimal curPrice;
        // 报价类型为 1 时除以汇率，否则乘以汇率
        if (StringUtils.equals("1", quoteType)) {
            // Example: price 100 with quote "1" at rate 0.14 gives 714.29, and with quote "0" at
            // rate 7 gives 700.00.
            curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, currencyField), RoundingMode.HALF_UP);
        } else {
            curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, currencyField),
                RoundingMode.HALF_UP);
        }
        model.setValue("curprice", curPrice, rowIndex);
        view.updateView("curprice", rowIndex);
    }

    public static void setCurPrice(IDataModel model, IFormView view, BigDecimal price, int rowIndex, int parentIndex,
        String currencyField) {
        IDataEntityProperty curPriceProp = model.getProperty("curprice");
        if (price == null || curPriceProp == null) {
            return;
        }
        BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate", rowIndex, parentIndex);
		exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) != 0 ? exchangeRate : BigDecimal.ONE;
        // In this overload, card-grid trip bills also read detailquotetype, and every read and
        // write uses the parent index.
        String quoteTypeField = "expquotetype";
        if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())
            || ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
            quoteTypeField = "detailquotetype";
        }
        String quoteType = model.getProperty(quoteTypeField) == null ? "0" :
                ObjectUtils.defaultIfNull((String) model.getValue(quoteTypeField, rowIndex, parentIndex), "0");
        BigDecimal curPrice;
        // 报价类型为 1 时除以汇率，否则乘以汇率
        if (StringUtils.equals("1", quoteType)) {
            curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, currencyField), RoundingMode.HALF_UP);
        } else {
            curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, currencyField),
                RoundingMode.HALF_UP);
        }
        model.setValue("curprice", curPrice, rowIndex, parentIndex);
        view.updateView("curprice", rowIndex, parentIndex);
    }

    /**
     * 获取原币金额
     *
     * @param currAmount 本位币金额
     * @param currencyMap   Map
     * @param quoteType 汇率报价类型
     */
    public static BigDecimal getOriAmount(BigDecimal currAmount, Map<String, Object> currencyMap, String quoteType) {
        // Precision comes from the currency named in the map, and conversion uses the map's rate
        // and the given quote type.
        int precision = AmountUtils.getCurrencyPrecision(currencyMap.get("currencyId"));
        return AmountUtils.getOriAmount(currAmount, (BigDecimal) currencyMap.get("exchangeRate"), precision, quoteType);
    }

    public static void setTripReimPrice(IDataModel model, int rowIndex, int parentIndex) {
        BigDecimal tax;
        // 按审批税金公式取可抵扣税额或审批税金
        String formulaType = ErStdConfig.getApproveTaxFormulaType();
        // Formula "1" subtracts deductible tax; any other value subtracts approved tax.
        if (StringUtils.equals(formulaType, "1")) {
            tax = (BigDecimal)model.getValue("deductibletax", rowIndex, parentIndex);
        } else {
            tax = (BigDecimal)model.getValue("approvetax", rowIndex, parentIndex);
        }
        // 发票审批原币金额
        BigDecimal expeApproveAmount = (BigDecimal)model.getValue("orientryappamount", rowIndex, parentIndex);
        BigDecimal price = expeApproveAmount.subtract(tax);
        // 获取参照多币别类型及汇率
        String quoteType = (String)model.getValue("detailquotetype", rowIndex, parentIndex);
        BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate", rowIndex, parentIndex);
        int precision = AmountUtils.getCurrencyPrecision(model, "currency");

        BigDecimal curPrice;
        // The rate is used as stored; a quote of "1" with a zero rate makes the division throw
        // ArithmeticException. Example: 1000 at 0.14 gives 7142.86.
        if (StringUtils.equals("1", quoteType)) {
            curPrice = price.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        } else {
            curPrice = price.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
        }
        // Both prices are written silently, so their change handling does not run.
        model.beginInit();
        model.setValue("price", price, rowIndex, parentIndex);
        model.setValue("curprice", curPrice, rowIndex, parentIndex);
        model.endInit();
    }

    /**
     * 更新税额及不含税金额
     *
     * @param view           IFormView
     * @param rowIndex       分录行索引
     * @param parentIndex    父节点行索引
     * @param needRecalculate 是否重新计算税额，在金额和税率、机建费变化时，需要重新计算。
     */
    public static void updateTaxAmount(IFormView view, int rowIndex, int parentIndex,
        boolean needRecalculate) {
        IDataModel model = view.getModel();
        // The auto-map flag comes from the model when it has the field; otherwise it comes from
        // the form's custom parameters.
        Boolean autoInvoice = null;
        Boolean itemFromInvoice = null;
        if (model.getProperty("automapinvoice") != null) {
            autoInvoice = (Boolean)model.getValue("automapinvoice");
        }
        if (autoInvoice == null) {
            Object auto = view.getFormShowParameter().getCustomParams().get("automapinvoice");
            if (auto != null) {
                autoInvoice = (Boolean)auto;
            }
        }
        // 明细来源是否为发票云
        if (model.getProperty("itemfrom") != null) {
            // Marks rows whose source is the invoice cloud.
            String itemFrom = (String)model.getValue("itemfrom", rowIndex, parentIndex);
            itemFromInvoice = StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue());
        }
        // Company parameter that allows editing of item amounts.
        boolean allowEdit = SystemParamterUtil.isEnableItemAmountEdit(ErCommonUtils.getPk(model.getValue("company")));
        // 自动映射而且Invoice cloud开启 不计算 否则计算
        boolean allowEditTax;
        // Card-grid trip bills compute unless the row came from the invoice cloud and editing is
        // off. Other bills also compute when auto-mapping is off.
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())) {
            allowEditTax = (itemFromInvoice == null || !itemFromInvoice) || allowEdit;
        } else {
            allowEditTax =
                (autoInvoice == null || !autoInvoice) || (itemFromInvoice == null || !itemFromInvoice) || allowEdit;
        }
        logger.info("updateTaxAmount allowEditTax：" + allowEditTax + " needRecalculate：" + needRecalculate);
        if (!allowEditTax) {
            return;
        }
        BigDecimal airportConstructFee = BigDecimal.ZERO;

        // Models with an expenseentryentity property read the invoice amount from expenseamount
        // and write the no-tax result into orientryamount.
        if (model.getProperty("expenseentryentity") != null) { // 申请单
            // 获取原币发票金额
            BigDecimal oriEntryAmount = (BigDecimal)model.getValue("expenseamount", rowIndex, parentIndex);
            if (model.getProperty("airportconstructionfee") != null) {
                airportConstructFee = (BigDecimal)model.getValue("airportconstructionfee", rowIndex, parentIndex);
            }
            // 获取税率 例如 10
            BigDecimal taxRate = (BigDecimal)model.getValue("taxrate", rowIndex, parentIndex);
            if (taxRate == null) {
                taxRate = BigDecimal.ZERO;
            }
            taxRate = taxRate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            // 原币金额币别
            DynamicObject entryCurrency = (DynamicObject)model.getValue("entrycurrency", rowIndex, parentIndex);
            if (entryCurrency == null) {
                return;
            }
            int precision = entryCurrency.getInt("amtprecision");
            BigDecimal taxAmount;
            // Example: 1130 at 13 percent with no airport fee gives tax 130 and no-tax 1000. With
            // an airport fee of 50 it gives 1080 × 0.13 / 1.13 = 124.25 and no-tax 1005.75.
            if (needRecalculate) {
                taxAmount = oriEntryAmount.subtract(airportConstructFee).multiply(taxRate).divide(
                    BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
            } else {
                // Without recalculation, the stored tax is kept and only the no-tax amount is
                // derived from it.
                taxAmount = (BigDecimal)model.getValue("taxamount", rowIndex, parentIndex);
            }
            // 申请单 不含税金额 = 原币发票金额 - 增值税金额
            BigDecimal noTaxAmount = oriEntryAmount.subtract(taxAmount);
            model.setValue("taxamount", taxAmount, rowIndex, parentIndex);
            model.setValue("orientryamount", noTaxAmount, rowIndex, parentIndex);
        } else {
            // 获取原币发票金额
            BigDecimal oriEntryAmount = (BigDecimal)model.getValue("orientryamount", rowIndex, parentIndex);
            if (model.getProperty("airportconstructionfee") != null) {
                airportConstructFee = (BigDecimal)model.getValue("airportconstructionfee", rowIndex, parentIndex);
            }
            // 获取税率 例如 10
            BigDecimal taxRate = (BigDecimal)model.getValue("taxrate", rowIndex, parentIndex);
            if (taxRate == null) {
                taxRate = BigDecimal.ZERO;
            }
            taxRate = taxRate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            // 原币金额币别
            DynamicObject entryCurrency = (DynamicObject)model.getValue("entrycurrency", rowIndex, parentIndex);
            if (entryCurrency == null) {
                return;
            }
            int precision = entryCurrency.getInt("amtprecision");
            BigDecimal taxAmount;
            // Same tax formula at the row currency's precision; the result goes to notaxamount.
            if (needRecalculate) {
                taxAmount = oriEntryAmount.subtract(airportConstructFee).multiply(taxRate).divide(
                    BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
            } else {
                taxAmount = (BigDecimal)model.getValue("taxamount", rowIndex, parentIndex);
            }
            // 不含税金额 = 原币发票金额 - 增值税金额
            BigDecimal noTaxAmount = oriEntryAmount.subtract(taxAmount);
            // 卡片式差旅报销单还需扣减第二税额
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
                // Card-grid trip bills also subtract the second tax amount.
                noTaxAmount = noTaxAmount.subtract((BigDecimal)model.getValue("taxamounttwo", rowIndex, parentIndex));
            }
            model.setValue("taxamount", taxAmount, rowIndex, parentIndex);
            model.setValue("notaxamount", noTaxAmount, rowIndex, parentIndex);
        }
    }

    /**
     * 刷新预提税额
     *
     * @param view
     * @param rowIndex 行索引
     */
    public static void updateWithholdingTax(IFormView view, int rowIndex, int parentIndex, boolean isInvoice) {
        IDataModel dataModel = view.getModel();
        // Invoice rows use the invoice withholding field set, and expense rows use the expense
        // set.
        if (isInvoice) {
            if (!ErCommonUtils.hasProperties(dataModel, "totalamount", "invwithholdingtaxrate", "invwithholdingtax",
                "invcurwithholdingtax")) {
                return;
            }
            WithholdingTaxField taxField = InvoiceWithholdingTaxField.getWithholdingTaxField();
            BigDecimal totalAmount = (BigDecimal)dataModel.getValue(taxField.parentTotalAmount, rowIndex, parentIndex);
            BigDecimal taxRate = ((BigDecimal)dataModel.getValue(taxField.parentTaxRate, rowIndex, parentIndex)).divide(new BigDecimal(100));
            // The division keeps the product's scale. Example: total 1060.00 at 6 percent gives
            // 63.6000 / 1.06 = 60.0000.
            BigDecimal withholdingTaxAmount = totalAmount.multiply(taxRate).divide((BigDecimal.ONE.add(taxRate)), RoundingMode.HALF_EVEN);
            dataModel.setValue(taxField.parentTaxAmount, withholdingTaxAmount, rowIndex, parentIndex);
        } else {
            //校验
            if (!ErCommonUtils.hasProperties(dataModel, "expeapproveamount", "expenseamount", "withholdingtaxrate",
                "withholdingtaxamount", "curwithholdingtaxamount")) {
                return;
            }
            WithholdingTaxField taxField = ExpenseWithholdingTaxField.getWithholdingTaxField();
            IDataEntityProperty approveProp = dataModel.getProperty(taxField.parentTotalAmount);
            BigDecimal approveAmount;
            // The amount is read from parentTotalAmount when that property has an alias, otherwise
            // from parentTotalAmount_2.
            if (StringUtils.isNotEmpty(approveProp.getAlias())) {
                approveAmount =  (BigDecimal)dataModel.getValue(taxField.parentTotalAmount, rowIndex, parentIndex);
            } else {
                approveAmount =  (BigDecimal)dataModel.getValue(taxField.parentTotalAmount_2, rowIndex, parentIndex);
            }
            BigDecimal taxRate = ((BigDecimal)dataModel.getValue(taxField.parentTaxRate, rowIndex, parentIndex)).divide(new BigDecimal(100));
            BigDecimal withholdingTaxAmount = approveAmount.multiply(taxRate).divide((BigDecimal.ONE.add(taxRate)), RoundingMode.HALF_EVEN);
            dataModel.setValue(taxField.parentTaxAmount, withholdingTaxAmount, rowIndex, parentIndex);
        }
    }

    /**
     * 发票云发票，不用重新计算
     *
     * @param view
     * @param rowIndex 行索引
     */
    public static void updateInvoiceTaxAmount(IFormView view, int rowIndex) {
        IDataModel model = view.getModel();
        // Invoices sourced from the invoice cloud keep their stored tax and are not recalculated.
        if (!InvoiceFrom.InvoiceCloud.equalsFrom((String)model.getValue("invoicefrom", rowIndex))) {
            // 获取原币发票金额
            BigDecimal totalAmount = (BigDecimal)model.getValue("totalamount", rowIndex);
            String taxRateStr = (String)model.getValue("alltaxrate", rowIndex);
            BigDecimal taxRate;
            // A null or unparseable rate string leaves the row unchanged.
            try {
                taxRate = new BigDecimal(taxRateStr).divide(new BigDecimal(100));
            } catch (Exception exception) {
                return;
            }
            // 计算增值税金额
            BigDecimal taxAmount =
                totalAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 4, RoundingMode.HALF_EVEN);
            // Example: 1130 at rate "13" gives tax 130.0000 at scale 4 and no-tax 1000.0000.
            BigDecimal noTaxAmount = totalAmount.subtract(taxAmount);
            model.setValue("taxamount_invoice", taxAmount, rowIndex);
            model.setValue("invoicenotaxamount", noTaxAmount, rowIndex);
        }
    }
}
