/*
 * Submit-operation plugin for the trip reimbursement bill. It declares the header and entry fields
 * the operation must load, registers two validators, and, before the operation transaction, runs
 * sumAmountInfo on card-grid bills. The inline validator reconciles each bill's expense-line,
 * loan-clearing, receipt, cash and unpaid amounts, then checks the invoice offset amounts.
 * TripReimburseLoanValidator is added after it. The fields registered in onPreparePropertys are
 * the ones both the validator and the pre-transaction step read.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.fi.er.validator.TripReimburseLoanValidator;

/**
 * 提交操作插件
 *
 */
@SuppressWarnings("unchecked")
public class TripReimburseApproveSubmitOp extends AbstractOperationServicePlugIn implements INewTripReimburseBillService {

    /**
     * Keys added here are loaded with the bills this operation receives. The validator reads
     * tripentry with its entryentity rows (settlementtype, entryappamount), clearloanentry with
     * loanclearamount, accountentry with receiveamount, and the header encashamount and
     * notpayamount. Those keys must stay registered for its sums and comparisons to see the data.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> registerList = e.getFieldKeys();
        // 注册单据体属性字段
        registerList.add("entryentity");
        registerList.add("entryappamount");

        registerList.add("clearloanentry");
        registerList.add("loanclearamount");

        registerList.add("accountentry");
        registerList.add("receiveamount");

        registerList.add("tripentry");
        registerList.add("entryentity");

        registerList.add("settlementtype");
        registerList.add("encashamount");
        registerList.add("notpayamount");
        registerList.add("loanchecktype");
        List<String> fieldKeys = e.getFieldKeys();
        // 注册形态1字段
        fieldKeys.add("sourcebillid");
        fieldKeys.add("formid");
        fieldKeys.add("amount");
        fieldKeys.add("rstartdate");
        fieldKeys.add("rfirstenddate");
        fieldKeys.add("renddate");
        fieldKeys.add("rvehicle");
        fieldKeys.add("rfrom");
        fieldKeys.add("rto");
        fieldKeys.add("encashamount");
        fieldKeys.add("notpayamount");
        fieldKeys.add("payamount");
        fieldKeys.add("company");
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");
        fieldKeys.add("applier");
        fieldKeys.add("applierpositionstr");
        fieldKeys.add("overdesc");
        fieldKeys.add("approveamount");
        fieldKeys.add("balanceamount");
        fieldKeys.add("isloan");
        fieldKeys.add("tripamount");
        fieldKeys.add("usedamount");
        fieldKeys.add("createtime");
        fieldKeys.add("tel");
        fieldKeys.add("creator");
        fieldKeys.add("triporiamount");
        fieldKeys.add("modifytime");
        fieldKeys.add("comment");
        fieldKeys.add("currency");
        fieldKeys.add("monthsettleamount");
        fieldKeys.add("rfirstto");
        fieldKeys.add("loanchecktype");
        // 该部分字段为单据头上的行程信息
        fieldKeys.add("from");
        fieldKeys.add("vehicle");
        fieldKeys.add("to");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");

        // 注册形态2字段
        fieldKeys.add("tripentryarea");
        fieldKeys.add("tripexpenseitem");
        fieldKeys.add("tripcurrency"); //币别
        fieldKeys.add("tripapporiamount");//申请金额(原币)
        fieldKeys.add("expenseitem");
        fieldKeys.add("entryamount");//金额(本位币)
        fieldKeys.add("entrycurrency");//币种
        fieldKeys.add("orientryamount");//金额(原币)
        fieldKeys.add("daycount");//天数
        fieldKeys.add("caldaycount");//换算出差天数
        fieldKeys.add("notaxamount");//未税金额
        fieldKeys.add("taxrate");//税率
        fieldKeys.add("taxamount");//税额
        fieldKeys.add("exchangerate");//汇率
        fieldKeys.add("orientryappamount"); //交易币申请金额
        fieldKeys.add("entryappamount");//本位币申请金额
        fieldKeys.add("deductibletax");//是否抵扣

        fieldKeys.add("accsourceentryid");
        fieldKeys.add("accloanamount");
        fieldKeys.add("receiveamount");
        fieldKeys.add("lastaccloanamount");
        fieldKeys.add("accexchangerate");
        fieldKeys.add("payeraccount");
        fieldKeys.add("accountcurrency");
        fieldKeys.add("paymode");
        fieldKeys.add("payerbank");
        fieldKeys.add("accreimamount");
        fieldKeys.add("payer");

        fieldKeys.add("reqaccountentryid");
        fieldKeys.add("loancurrency");
        fieldKeys.add("iscurrency");
        fieldKeys.add("loanclearamount");
        fieldKeys.add("loanclearoriamount");
        fieldKeys.add("settlementtype");
        fieldKeys.add("isreimburse");
        fieldKeys.add("expcommitcomnum");
        fieldKeys.add("orderformid");
        fieldKeys.add("snaploanclearoriamount");
        fieldKeys.add("snaploanclearamount");
        fieldKeys.add("checkloanamount");
        fieldKeys.add("loanoribalanceamount");

        fieldKeys.add("ordernum");
        fieldKeys.add("serialno_entry");
        fieldKeys.add("tripexchangerate");  //汇率
        fieldKeys.add("tripcurrency");
        fieldKeys.add("deductibletax");
        //票证管理字段
        fieldKeys.add("taxamount_invoice");
        fieldKeys.add("invoiceitementry");
        fieldKeys.add("itementryid");
        fieldKeys.add("invoiceheadentryid");
        fieldKeys.add("invoiceandexpense");
        fieldKeys.add("expenseentryid");
        fieldKeys.add("invoiceentryid");

    }

    /**
     * Validators are registered in this order: the inline amount reconciliation first, then
     * TripReimburseLoanValidator. The inline one reports problems through addErrorMessage instead
     * of throwing.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 注册校验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Each bill is checked on its own. A failure is attached to that bill and the loop
                // moves on, so one failing bill does not stop the others from being checked.
                for (ExtendedDataEntity entity : this.getDataEntities()) {
                    DynamicObjectCollection tripEntrys = entity.getDataEntity().getDynamicObjectCollection("tripentry");
                    // Sums entryappamount over every expense row of every trip, skipping
                    // monthly-settled rows. Example: rows of 300 and 200 plus a monthly-settled
                    // row of 100 give a total of 500.
                    BigDecimal totalEntryAppAmount = BigDecimal.ZERO;
                    Iterator<DynamicObject> dt = tripEntrys.iterator();
                    while (dt.hasNext()) {
                        DynamicObject tripEntity = dt.next();
                        DynamicObjectCollection entrys = tripEntity.getDynamicObjectCollection("entryentity");
                        Iterator<DynamicObject> de = entrys.iterator();
                        while (de.hasNext()) {
                            DynamicObject entry = de.next();
                            // Monthly-settled rows are not paid in cash, as the form's cash amount leaves them out.
                            if (ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(entry.getString("settlementtype"))) {
                                continue;
                            }
                            BigDecimal entryAppAmount = entry.getBigDecimal("entryappamount");
                            totalEntryAppAmount = totalEntryAppAmount.add(entryAppAmount);
                        }
                    }
                    BigDecimal totalLoanClearAmount = BigDecimal.ZERO;
                    DynamicObjectCollection clearLoanEntry = entity.getDataEntity().getDynamicObjectCollection("clearloanentry");
                    // reduce returns an empty Optional when the collection has no rows, and
                    // orElseGet turns that into zero. The null check covers a bill that has no
                    // such collection at all.
                    if (clearLoanEntry != null) {
                        totalLoanClearAmount = clearLoanEntry.stream().map(row -> row.getBigDecimal("loanclearamount")).reduce((a, b) -> a.add(b)).orElseGet(() -> BigDecimal.ZERO);
                    }
                    BigDecimal totalReceiveAmount = BigDecimal.ZERO;
                    DynamicObjectCollection accountEntry = entity.getDataEntity().getDynamicObjectCollection("accountentry");
                    if (accountEntry != null) {
                        // Same pattern as the loan sum: receiveamount over all payee rows, zero
                        // when there are none.
                        totalReceiveAmount = accountEntry.stream().map(row -> row.getBigDecimal("receiveamount")).reduce((a, b) -> a.add(b)).orElseGet(() -> BigDecimal.ZERO);
                    }
                    BigDecimal encashamount = entity.getDataEntity().getBigDecimal("encashamount");
                    // compareTo is used rather than equals, so amounts that differ only in scale,
                    // such as 100 and 100.00, count as equal.
                    if (totalReceiveAmount.compareTo(encashamount) != 0) {
                        // The three checks run in this order. Each failure records one message and
                        // skips the remaining checks for this bill, including the invoice check,
                        // so a bill gets at most one of these three messages.
                        this.addErrorMessage(entity, ResManager.loadKDString("收款金额本位币之和应等于付现金额。", "TripReimburseApproveSubmitOp_0", "fi-er-opplugin", new Object[0]));
                        continue;
                    }
                    BigDecimal notpayamount = entity.getDataEntity().getBigDecimal("notpayamount");
                    if (notpayamount.compareTo(encashamount) != 0) {
                        this.addErrorMessage(entity, ResManager.loadKDString("未付金额必须等于付现金额。", "TripReimburseApproveSubmitOp_1", "fi-er-opplugin", new Object[0]));
                        continue;
                    }
                    // Expense lines must be covered exactly by cleared loans plus cash. With 500
                    // in expense lines, 150 cleared against loans and encashamount 350, 500 equals
                    // 150 + 350 and the bill passes. With encashamount 300 it fails.
                    if (totalEntryAppAmount.compareTo(totalLoanClearAmount.add(encashamount)) != 0) {
                        this.addErrorMessage(entity, ResManager.loadKDString("费用明细申请金额之和应等于冲借款金额与付现金额之和。", "TripReimburseApproveSubmitOp_2", "fi-er-opplugin", new Object[0]));
                        continue;
                    }
                    //票证本次冲抵金额与冲抵的费用明细金额一致
                    List<String> results = InvoiceUtils.checkOffsetTaxAmount(entity.getDataEntity(), InvoiceUtils.BillEntityType.TripReimburse);
                    for (String result : results) {
                        addErrorMessage(entity, result);
                    }
                }
            }
        });
        // Runs as a separate validator, so its messages are added independently of whether the
        // inline checks above passed.
        e.addValidator(new TripReimburseLoanValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // Only bills whose entity type name passes isCardGridTripReimburseBill get
            // sumAmountInfo, a method this class takes from INewTripReimburseBillService. Other
            // bills are not touched here. Because this hook runs before the operation transaction,
            // whatever sumAmountInfo changes on the bill is done before the transaction starts.
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDynamicObjectType().getName())) {
                sumAmountInfo(bill);
            }
        }

    }

}
