/*
 * Prepares trip reimbursement bills for submission: it loads all bill fields plus the row sequence
 * keys, registers the submit validators, and normalises each bill before the transaction runs. For
 * each bill it fills redundant fields and sums amounts. It then drops zero-amount loan-clearing
 * rows that come from trip requests when the config allows, zeroes the unpaid amounts on accounts
 * that receive nothing, removes empty expense rows, renumbers the rows it keeps and checks tax
 * amounts. Only after every bill is cleaned does a second pass set the unpaid total and snapshot
 * the loan-clearing amounts, so those values reflect the rows that remain.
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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.validator.AttachmentSubmitValidator;
import kd.fi.er.validator.LoanAndAccountCurrencyUniqueValidator;
import kd.fi.er.validator.SameCurrencySubmitValidator;
import kd.fi.er.validator.SensetiveFieldSubmitValidator;
import kd.fi.er.validator.TripCardGridStandardValidator;
import kd.fi.er.validator.TripDateControlValidator;
import kd.fi.er.validator.TripReimburseLoanValidator;
import kd.fi.er.validator.TripReimburseSubmitValidator;
import kd.fi.er.validator.TripStandardValidator;
import kd.fi.er.validator.invoicecloud.checkInvoice.TripReimSubmitCheckInvoiceValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单提交操作
 */
public class NewTripReimburseSubmitOp extends AbstractOperationServicePlugIn
        implements INewTripReimburseBillService {
    private static final Log logger = LogFactory.getLog(NewTripReimburseSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        // The sequence keys of both entry levels are added on top of all fields, because the
        // cleanup below rewrites seq on the expense rows.
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("tripentry.seq");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Eleven validators are registered for the submit operation, covering standards, loans,
        // currency, invoices, dates, sensitive fields and attachments.
        e.addValidator(new TripStandardValidator());
        e.addValidator(new TripReimburseSubmitValidator());
        e.addValidator(new TripReimburseLoanValidator());
        e.addValidator(new TripCardGridStandardValidator());
        e.addValidator(new SameCurrencySubmitValidator());
        e.addValidator(new TripReimSubmitCheckInvoiceValidator());
        e.addValidator(new TripDateControlValidator());
        e.addValidator(new LoanAndAccountCurrencyUniqueValidator());
        e.addValidator(new TripReimburseReqInterChangedValidator());
        e.addValidator(new SensetiveFieldSubmitValidator());
        e.addValidator(new AttachmentSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The config value is read once per operation and compared with "0" when loan-clearing
        // rows are filtered.
        final String clearloanentry_of_tripreimbill = ErStdConfig.get("clearloanentry_of_tripreimbill");
        // A set of the operation key and type is built; if both are equal it holds one element. It
        // is passed to the tax check for every bill.
        Set<String> operationInfo = Sets.newHashSet((String) operateMeta.get("key"), (String) operateMeta.get("type"));
        final DynamicObject[] dataEntities = e.getDataEntities();
        for (final DynamicObject dynamicObject : dataEntities) {

            // 执行冗余
            CommonServiceHelper.executeRedundancyField(dynamicObject);
            // 单据级别汇总报销信息
            sumAmountInfo(dynamicObject);
            // 清理被核销借款明细数据
            final DynamicObjectCollection clearLoanEntry = dynamicObject
                    .getDynamicObjectCollection("clearloanentry");
            final Iterator<DynamicObject> clearLoanIterator = clearLoanEntry.iterator();
            while (clearLoanIterator.hasNext()) {
                final DynamicObject clearLoan = clearLoanIterator.next();
                final BigDecimal clearLoanAmount = clearLoan.getBigDecimal("loanclearoriamount");
                final boolean isTripReqBill = Arrays
                        .asList("er_tripreqbill_inter", "er_tripreqbill")
                        .contains(clearLoan.getString("srcbilltype"));
                // 核销金额为零、参数值为"0"且来源单据是差旅申请单的核销行，则清理掉
                if (null != clearLoanAmount && clearLoanAmount.compareTo(BigDecimal.ZERO) != 0
                        || !"0".equals(clearloanentry_of_tripreimbill) || !isTripReqBill) {
                    continue;
                }
                // Deleting through the iterator keeps the loop valid while rows are removed.
                clearLoanIterator.remove();
            }

            // 收款金额为空的收款行，未付金额置零
            final DynamicObjectCollection accpEntrys = dynamicObject
                    .getDynamicObjectCollection("accountentry");
            final Iterator<DynamicObject> accIterator = accpEntrys.iterator();
            while (accIterator.hasNext()) {
                final DynamicObject accEntry = accIterator.next();
                final BigDecimal accEntryAmount = accEntry.getBigDecimal("receiveamount");
                // Rows whose receive amount is null or zero stay in the bill, but both unpaid
                // amounts are forced to zero.
                if (null == accEntryAmount || accEntryAmount.compareTo(BigDecimal.ZERO) == 0) {
                    accEntry.set("oriaccnotpayamount", BigDecimal.ZERO);
                    accEntry.set("accnotpayamount", BigDecimal.ZERO);
                }
            }

            // 清理费用行金额为空的明细行数据
            final DynamicObjectCollection tripEntrys = dynamicObject
                    .getDynamicObjectCollection("tripentry");
            for (final DynamicObject tripEntry : tripEntrys) {
                final DynamicObjectCollection entrys = tripEntry
                        .getDynamicObjectCollection("entryentity");
                final Iterator<DynamicObject> entrysIterator = entrys.iterator();
                // Numbering restarts at 1 for each trip entry, and only kept rows advance it.
                int index = 1;
                while (entrysIterator.hasNext()) {
                    final DynamicObject entry = entrysIterator.next();
                    final BigDecimal entryAmount = entry.getBigDecimal("entryamount");
                    final String entryInvoiceNo = entry.getString("invoiceno_entry");
                    // An expense row is deleted only when the orientryamount flag is off, it has
                    // no invoice number and its amount is null or zero. For rows with amounts 50,
                    // 0 (no invoice) and 30, the middle row is removed and the others get seq 1
                    // and 2.
                    if (!ErStdConfig.getBoolean("orientryamount_of_tripreimbill") && StringUtils.isBlank(entryInvoiceNo) && (null == entryAmount || entryAmount.compareTo(BigDecimal.ZERO) == 0)) {
                        entrysIterator.remove();
                    } else {
                        // seq and rowseq receive the same value, and then index is incremented.
                        entry.set("seq", index);
                        entry.set("rowseq", index++);
                    }

                }
            }
            // The tax check runs after the cleanup, so it sees only the rows that remain.
            InvoiceUtils.checkTaxAmount(dynamicObject, TripReimburseInvoiceMappingType.getInvoiceBillMappingType(), operationInfo);
        }
        // Runs once for the whole batch, after every bill has been cleaned in the loop above.
        beforeSaveSubmitOperation(dataEntities);
    }

    /*
     * 提交前回写未付金额及核销借款金额
     */
    private void beforeSaveSubmitOperation(DynamicObject[] dataEntities) {
        for (final DynamicObject dynamicObject : dataEntities) {
            // The unpaid amount starts equal to the encash amount.
            dynamicObject.set("notpayamount", dynamicObject.get("encashamount"));
            final DynamicObjectCollection clearloanentrys = dynamicObject.getDynamicObjectCollection("clearloanentry");
            // With no loan-clearing rows, checkloanamount is left as it was.
            if (clearloanentrys.size() > 0) {
                BigDecimal checkloanamount = BigDecimal.ZERO;
                for (final DynamicObject entry : clearloanentrys) {
                    final BigDecimal loanclearoriamount = entry.getBigDecimal("loanclearamount");
                    // The bill total sums each row's loanclearamount field, whatever the local
                    // variable is called.
                    checkloanamount = checkloanamount.add(loanclearoriamount);
                    // Both the original-currency and local clearing amounts are copied into
                    // snapshot fields as they stand at submit time.
                    entry.set("snaploanclearoriamount", entry.getBigDecimal("loanclearoriamount"));
                    entry.set("snaploanclearamount", entry.getBigDecimal("loanclearamount"));
                }
                dynamicObject.set("checkloanamount", checkloanamount);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        Arrays.stream(e.getDataEntities()).forEach(tripReimburseBill -> {

        });
    }
}
