/*
 * Prepares and finishes the submit of a trip reimbursement bill. onPreparePropertys names the
 * fields to load and onAddValidators registers eleven validators. Before the transaction, each
 * bill gets its trip totals recalculated. Loan-clearing rows and expense rows with zero amounts
 * are pruned, and the kept expense rows are renumbered before the invoice tax check.
 * beforeSaveSubmitOperation then fills the header unpaid amount, the loan-clearing total and the
 * row snapshots. After the transaction commits, each bill is written back to its trip request bill
 * through ReverseBillServiceHelper.
 */
package kd.fi.er.opplugin.web;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.ReverseBillServiceHelper;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.fi.er.common.field.invoiceentry.InvoiceEntryfields;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.opplugin.web.validator.tripreimbursebill.TripInvoiceMatchOrderValidator;
import kd.fi.er.validator.LoanAndAccountCurrencyUniqueValidator;
import kd.fi.er.validator.ReverseBillSubmitValidator;
import kd.fi.er.validator.SameCurrencySubmitValidator;
import kd.fi.er.validator.TripDateControlValidator;
import kd.fi.er.validator.TripNoReimburseOrderValidator;
import kd.fi.er.validator.TripReimburseLoanValidator;
import kd.fi.er.validator.TripReimburseSubmitValidator;
import kd.fi.er.validator.TripStandardValidator;
import kd.fi.er.validator.invoicecloud.checkInvoice.TripReimSubmitCheckInvoiceValidator;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单提交操作插件
 */
public class TripReimburseSubmitOp extends TripBaseSubmitOp {

    private static final Log logger = LogFactory.getLog(TripReimburseSubmitOp.class);
    
    /**
     * Adds the field keys this operation loads, covering header, trip, expense, account,
     * loan-clearing and invoice fields; the steps below and the registered validators read from
     * these. The keys go into a plain list, so a key added twice simply appears twice.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加字段
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebillid");
        fieldKeys.add("formid");
        fieldKeys.add("amount");// 总金额
        fieldKeys.add("rstartdate");
        fieldKeys.add("rfirstenddate");
        fieldKeys.add("renddate");
        fieldKeys.add("rvehicle");
        fieldKeys.add("rfrom");
        fieldKeys.add("rto");
        fieldKeys.add("encashamount");// 应付金额
        fieldKeys.add("notpayamount");// 未冲销金额
        fieldKeys.add("payamount");// 实付金额
        fieldKeys.add("company");// 申请单位
        fieldKeys.add("costcompany");// 成本归属公司
        fieldKeys.add("costdept");// 成本归属部门
        fieldKeys.add("applier");// 申请人
        fieldKeys.add("applierpositionstr");
        fieldKeys.add("overdesc");
        fieldKeys.add("approveamount");// 核定金额
        fieldKeys.add("balanceamount");// 可用余额
        fieldKeys.add("isloan");
        fieldKeys.add("tripamount");// 差旅金额
        fieldKeys.add("usedamount");// 占用金额
        fieldKeys.add("createtime");// 创建时间
        fieldKeys.add("tel");// 联系电话
        fieldKeys.add("creator");// 创建人
        fieldKeys.add("triporiamount");// 申请金额原币
        fieldKeys.add("modifytime");// 最后修改时间
        fieldKeys.add("comment");// 备注
        fieldKeys.add("currency");
        fieldKeys.add("monthsettleamount");
        fieldKeys.add("rfirstto");
        fieldKeys.add("loanchecktype");// 借款核销方式
        fieldKeys.add("trippartneraccstdtype");// 行程同行人标准分组
        fieldKeys.add("noinvoice");// 无发票报销
        // 行程
        fieldKeys.add("from");
        fieldKeys.add("vehicle");
        fieldKeys.add("to");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("tripentryarea");
        fieldKeys.add("tripexpenseitem");
        fieldKeys.add("tripcurrency");
        fieldKeys.add("traveler");
        fieldKeys.add("tripapporiamount");
        // 费用
        fieldKeys.add("expenseitem");
        fieldKeys.add("entryamount");
        fieldKeys.add("entrycurrency");
        fieldKeys.add("orientryamount");
        fieldKeys.add("daycount");
        fieldKeys.add("caldaycount");
        fieldKeys.add("notaxamount");
        fieldKeys.add("taxrate");
        fieldKeys.add("taxamount");
        fieldKeys.add("exchangerate");
        fieldKeys.add("orientryappamount");
        fieldKeys.add("entryappamount");
        fieldKeys.add("expenseseatgrade");
        fieldKeys.add("tripstandardamount");
        // Read by the expense-row filter in beforeExecuteOperationTransaction: a row with a blank
        // invoice number is a candidate for removal.
        fieldKeys.add("invoiceno_entry");
        fieldKeys.add("useroutstdctrl");
        fieldKeys.add("accsourceentryid");
        fieldKeys.add("accloanamount");// 抵冲金额 本位币
        fieldKeys.add("receiveamount");// 申请金额
        fieldKeys.add("lastaccloanamount");// 抵冲金额
        fieldKeys.add("accexchangerate");// 申请汇率
        fieldKeys.add("payeraccount");
        fieldKeys.add("accountcurrency");// 申请币别
        fieldKeys.add("paymode");
        fieldKeys.add("payerbank");
        fieldKeys.add("accreimamount");// 抵冲金额 原币
        fieldKeys.add("payer");
        fieldKeys.add("oriaccnotpayamount");// 原币付款金额
        fieldKeys.add("accnotpayamount");// 付款金额
        fieldKeys.add("reqaccountentryid");

        // 核销借款
        fieldKeys.add("loancurrency");
        fieldKeys.add("iscurrency");
        // Local-currency clearing amount; beforeSaveSubmitOperation sums it into checkloanamount
        // and copies it into snaploanclearamount.
        fieldKeys.add("loanclearamount");
        fieldKeys.add("loanclearoriamount");

        // Read by the expense-row filter, where a monthly-settlement value keeps a zero-amount
        // row.
        fieldKeys.add("settlementtype");
        fieldKeys.add("isreimburse");
        fieldKeys.add("expcommitcomnum");
        fieldKeys.add("orderformid");

        // Snapshot fields filled by beforeSaveSubmitOperation from loanclearoriamount and
        // loanclearamount on every clearing row.
        fieldKeys.add("snaploanclearoriamount");
        fieldKeys.add("snaploanclearamount");
        // Header total written by beforeSaveSubmitOperation when the bill has at least one
        // clearing row.
        fieldKeys.add("checkloanamount");
        fieldKeys.add("loanoribalanceamount");
        fieldKeys.add("ordernum");
        
        fieldKeys.add("serialno_entry");
        fieldKeys.add("mulseatgrade");
        fieldKeys.add("invoiceno_entry");
        fieldKeys.add("tripexchangerate");
        
        // 关联出差申请单据体
        fieldKeys.add("tripcurrency");
        fieldKeys.add("tripentry");
        fieldKeys.add("tripentrystatus");
        fieldKeys.add("tripentrysourceid");
        
        fieldKeys.add("travelers");
        fieldKeys.add("istravelers");
        fieldKeys.add("itemfrom");

        // 发票跟单据分摊
        fieldKeys.add("excludeamount");
        fieldKeys.add("itementryid");
        fieldKeys.add("invoiceitemtaxamout");
        
        // 是否执行费用关联
        fieldKeys.add("ismapexpense");
        fieldKeys.add("mapexpenseinfo");

        // 票据字段
        fieldKeys.add("invoicefrom");
        fieldKeys.add("personalinvoice");
        fieldKeys.add("passverifybuyername");
        fieldKeys.add("passverifybuyertaxno");
        fieldKeys.add("ie_validatest");
        fieldKeys.add("automapinvoice");
        
        fieldKeys.add("invoiceandexpense");
        fieldKeys.add("invoiceandexpense.expenseentryid");
        fieldKeys.add("invoiceandexpense.invoiceentryid");
        
        fieldKeys.add("tripentry");
        fieldKeys.add("sourcebillid");

        // 人员
        fieldKeys.add("company");
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");

        fieldKeys.add("billno");

        fieldKeys.add("entryentity");
        // 申请单号
        fieldKeys.add("orderformid");
        fieldKeys.add("ordernum");

        // 供应商
        fieldKeys.add("provider");

        fieldKeys.add("clearloanentry");
        fieldKeys.add("loanclearoriamount");//核销金额（原币）

        fieldKeys.add("payername");

        // 核销申请
        fieldKeys.add("writeoffapply");
        fieldKeys.add("applybillno");

        //票据种类
        fieldKeys.add("billkind");
        fieldKeys.add("trip2from");
        fieldKeys.add("trip2to");
        fieldKeys.add("trip2startdate");
        fieldKeys.add("trip2enddate");

        // 需票标识
        fieldKeys.add("needsuppleinvoice");
        // Adds in bulk every name returned by InvoiceEntryfields, so the invoice entry fields join
        // the loaded set without being listed one by one.
        fieldKeys.addAll(InvoiceEntryfields.getInstance().getAllFiedName());

        // 是否超标
        fieldKeys.add("isover");
        
        //序号字段标识
        fieldKeys.add("entryentity.seq");
        // Written together with seq when the expense rows are renumbered before save.
        fieldKeys.add("rowseq");
        
        fieldKeys.add("entryentity");
        fieldKeys.add("accountentry");
        fieldKeys.add("accountentry.payerbank");

        //申请单据体-车票金额、申请单据体-车票申请单超标、申请单据体-住宿费金额、申请单据体-住宿费申请单超标、申请单据体-补助金额、
        //申请单据体-补助申请单超标 、申请单据体-其他费用申请单超标
        fieldKeys.add("tripvehicleamount");
        fieldKeys.add("tripvehicleover");
        fieldKeys.add("tripaccommodationamt");
        fieldKeys.add("tripaccommodationover");
        fieldKeys.add("tripallowanceamount");
        fieldKeys.add("tripallowanceover");
        fieldKeys.add("tripotheramount");
        
        fieldKeys.add("stdexpquotetype");
        fieldKeys.add("stdentrycurrency");
        fieldKeys.add("stdexchangerate");
        //票据种类
        fieldKeys.add("billkind");

        fieldKeys.add("tripentryarea");
        fieldKeys.add("triparea");
    }

    /**
     * Registers the submit validators; each one is added through the event, and there are eleven
     * in all.
     */
    @Override
    @SdkDeprecated
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TripReimburseSubmitValidator());
        e.addValidator(new TripReimburseLoanValidator());
        e.addValidator(new TripStandardValidator());
        e.addValidator(new ReverseBillSubmitValidator());
        e.addValidator(new SameCurrencySubmitValidator());
        e.addValidator(new TripReimSubmitCheckInvoiceValidator());
        e.addValidator(new TripNoReimburseOrderValidator());
        e.addValidator(new TripDateControlValidator());
        e.addValidator(new LoanAndAccountCurrencyUniqueValidator());
        e.addValidator(new TripChangedValidator());
        e.addValidator(new TripInvoiceMatchOrderValidator());
    }

    /**
     * The superclass step runs first; the per-bill cleanup below then works on the bills it
     * leaves.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Read once for all bills; only the value "1" keeps loan-clearing rows whose
        // original-currency amount is zero.
        String clearloanentry_of_tripreimbill = ErStdConfig.get("clearloanentry_of_tripreimbill");
        //发票校验时使用到
        Set<String> operationInfo = Sets.newHashSet((String)operateMeta.get("key"), (String)operateMeta.get("type"));

        // Each bill is cleaned in a fixed order: trip totals, loan-clearing rows, account rows,
        // expense rows, then the tax check.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {

            // 计算行程汇总
            CalculateTripSumUtil.calculate(dynamicObject, null);

            // 对提交核销借款金额为0的数据做删除处理
            DynamicObjectCollection clearLoanEntry = dynamicObject.getDynamicObjectCollection("clearloanentry");
            // Rows are removed through the iterator so they can be dropped while the loop is
            // running.
            Iterator<DynamicObject> clearLoanIterator = clearLoanEntry.iterator();
            while (clearLoanIterator.hasNext()) {
                DynamicObject clearLoan = clearLoanIterator.next();
                BigDecimal clearLoanAmount = clearLoan.getBigDecimal("loanclearoriamount");
                // compareTo is used rather than equals, so 0.00 also counts as zero. Example: a
                // row with loanclearoriamount null or 0.00 is removed when the config is not "1",
                // and kept when it is "1".
                if ((null == clearLoanAmount || clearLoanAmount.compareTo(BigDecimal.ZERO) == 0)
                    && !"1".equals(clearloanentry_of_tripreimbill)) {
                    clearLoanIterator.remove();
                }
            }

            // 申请金额为0的收款行，待付款金额置为0
            DynamicObjectCollection accpEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
            // Account rows are never removed here; only their payable amounts are adjusted.
            Iterator<DynamicObject> accIterator = accpEntrys.iterator();
            while (accIterator.hasNext()) {
                DynamicObject accEntry = accIterator.next();
                BigDecimal accEntryAmount = accEntry.getBigDecimal("receiveamount");
                // A row whose receiveamount is null or zero gets both its original-currency and
                // local-currency payable amounts set to zero, so it carries nothing to pay.
                if (null == accEntryAmount || accEntryAmount.compareTo(BigDecimal.ZERO) == 0) {
                    accEntry.set("oriaccnotpayamount", BigDecimal.ZERO);
                    accEntry.set("accnotpayamount", BigDecimal.ZERO);
                }
            }

            // Each trip row holds its own expense collection, so pruning and numbering are done
            // per trip row.
            DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripEntry : tripEntrys) {
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                Iterator<DynamicObject> entrysIterator = entrys.iterator();
                // Numbering restarts at 1 for every trip row.
                int index = 1;
                while (entrysIterator.hasNext()) {
                    DynamicObject entry = entrysIterator.next();
                    BigDecimal entryAmount = entry.getBigDecimal("entryamount");
                    String entryInvoiceNo = entry.getString("invoiceno_entry");
                    String settlementType = entry.getString("settlementtype");
                    // When the orientryamount_of_tripreimbill config is true, no expense row is
                    // removed; rows are only renumbered.
                    if (!ErStdConfig.getBoolean("orientryamount_of_tripreimbill")) {
                        // All three conditions must hold for removal. Example: a row with no
                        // invoice number, amount 0 and a non-monthly settlement type is dropped,
                        // while the same row with monthly settlement is kept.
                        if (StringUtils.isBlank(entryInvoiceNo)
                            && (null == entryAmount || entryAmount.compareTo(BigDecimal.ZERO) == 0)
                            && !ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settlementType)) { // 简单在此处过滤数据，没有发票号，报销金额为0的明细行，报销方式不是月结（没有发票号，报销金额为0的明细行，是对月结分摊的描述数据）
                            // continue skips the numbering for a removed row, so the kept rows get
                            // numbers without gaps.
                            entrysIterator.remove();
                            continue;
                        }
                    }
                    // seq and rowseq both take the same value before the index advances. Example:
                    // of three rows, if the second is removed, the remaining two become 1 and 2.
                    entry.set("seq", index);
                    entry.set("rowseq", index++);
                }
            }

            // Runs after the pruning and renumbering, so the tax check sees only the kept rows;
            // operationInfo passes this operation's key and type.
            InvoiceUtils.checkTaxAmount(dynamicObject, TripReimburseInvoiceMappingType.getInvoiceBillMappingType(), operationInfo);//发票金额校验

        }

        // Runs once over all bills, after every bill has been cleaned.
        beforeSaveSubmitOperation(dataEntities);
    }

    /**
     * For each bill, resets the unpaid amount to the payable amount, totals the loan clearing and
     * snapshots each clearing row. A bill with no clearing rows keeps its existing
     * checkloanamount.
     */
    private void beforeSaveSubmitOperation(DynamicObject[] dataEntities) {
        for (DynamicObject dynamicObject : dataEntities) {
            // The unpaid amount starts equal to the payable amount (encashamount) on every submit.
            dynamicObject.set("notpayamount", dynamicObject.get("encashamount"));
            DynamicObjectCollection clearloanentrys = dynamicObject.getDynamicObjectCollection("clearloanentry");// 核销借款
            if (clearloanentrys.size() > 0) {
                BigDecimal checkloanamount = BigDecimal.ZERO;// 核销金额
                for (DynamicObject entry : clearloanentrys) {
                    // The total sums loanclearamount, the local-currency field. Example: rows of
                    // 100 and 50 give a checkloanamount of 150.
                    BigDecimal loanclearoriamount = entry.getBigDecimal("loanclearamount");
                    checkloanamount = checkloanamount.add(loanclearoriamount);
                    // Both the original-currency and local-currency amounts are copied to their
                    // snapshot fields as they stand at submit.
                    entry.set("snaploanclearoriamount", entry.getBigDecimal("loanclearoriamount"));
                    entry.set("snaploanclearamount", entry.getBigDecimal("loanclearamount"));
                }
                dynamicObject.set("checkloanamount", checkloanamount);// 汇总本次核销金额填入表头字段
            }
        }
    }

    /**
     * Calls the writeback once per bill with the fixed flag set false, true, false, false, after
     * the transaction has committed.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 事务提交后执行
        Arrays.stream(e.getDataEntities()).forEach(tripReimburseBill -> 
                ReverseBillServiceHelper.writeTripreqbillFromTripreimbursebill(tripReimburseBill, false, true, false, false));
    }

}
