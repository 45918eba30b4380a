/*
 * Runs the submit operation for a reimbursement bill in three steps. It first names the fields the
 * operation must load, then registers the validators, and before the transaction it adjusts the
 * collection entries and checks invoice tax amounts. One validator is added for every operation
 * this plugin serves, and the rest only when the operation key is "submit". In the transaction
 * step, each bill first has the unpaid amounts cleared on collection entries that have no receive
 * amount, and then gets its tax check, keyed by the operation's key and type.
 */
package kd.fi.er.opplugin.daily.web;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.common.field.invoiceentry.InvoiceEntryfields;
import kd.fi.er.common.field.writeoffmoney.DailyReimburseWriteOffFields;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.validator.BillPoolOverDescValidator;
import kd.fi.er.validator.CurrencyDisableSubmitValidator;
import kd.fi.er.validator.ErBillCheckExpItemCanUseValidator;
import kd.fi.er.validator.LoanAndAccountCurrencyUniqueValidator;
import kd.fi.er.validator.LoanClearAmountSubmitValidator;
import kd.fi.er.validator.PayeraccountSubmitValidator;
import kd.fi.er.validator.ReimBillOverApplySubmitValidator;
import kd.fi.er.validator.ReimburseBillSubmitValidator;
import kd.fi.er.validator.invoicecloud.checkInvoice.ReimSubmitCheckInvoiceValidator;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单提交 操作插件
 * 
 */
public class ReimburseBillSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The event's key list is edited in place, so each key added here joins the properties
        // loaded into the bill data that the validators and the transaction step read.
        List<String> list = e.getFieldKeys();
        list.add("expenseentryentity");
        list.add("expenseamount");
        list.add("entrycostdept");
        list.add("entrycostcompany");
        list.add("projecttype");
        list.add("currexpenseamount");
        list.add("expeapproveamount");
        list.add("taxamount");
        list.add("expenseitem");
        list.add("expeapprovecurramount");
        list.add("happendate");
        list.add("entrycurrency");
        list.add("reimburser");
        list.add("proxytax");
        list.add("writeofftype");
        list.add("expquotetype");
        list.add("exchangerate");
        list.add("billstatus");
        list.add("currency");

        list.add("abovequota");
        list.add("org");
        list.add("reimburseamount");
        list.add("writeoffmoney");
        list.add("accloanamount");
        list.add("currloanamount");
        list.add("payamount");
        list.add("loanamount");
        list.add("totalaccloanamount");
        list.add("curraccloanamount");
        list.add("approveamount");
        list.add("costcompany");
        list.add("applier");
        list.add("ismultireimburser");
        list.add("reimctldept");
        list.add("company");
        list.add("noinvoice");
        list.add("deductibletax");
        list.add("invoiceno_entry");
        list.add("proxyamt");
        list.add("curproxyamt");
        list.add("accountentry");
        list.add("orireceiveamount");
        list.add("receiveamount");
        list.add("oriaccnotpayamount");
        list.add("accnotpayamount");
        list.add("payer");
        list.add("reimbursecontrolcomany");
        list.add("writeoffapply");
        list.add("applycurrency");
        list.add("reimbursedamount");
        list.add("reimbursedcurramount");
        list.add("orgiexpebalanceamount");
        list.add("expebalanceamount");
        list.add("invoiceitementry");
        list.add("itementryid");
        list.add("excludeamount");
        list.add("invoiceitemtaxamout");
        list.add("excludeamount");
        list.add("itemfrom");
        // Dotted keys name fields inside the invoiceandexpense entry, which links expense entries
        // to invoice entries by their ids; the entry key itself is listed too.
        list.add("invoiceandexpense.expenseentryid");
        list.add("invoiceandexpense.invoiceentryid");
        list.add("invoiceandexpense");
        list.add("automapinvoice");
        list.add("ismapexpense");
        list.add("taxamount_invoice");
        list.add("personalinvoice");
        list.add("passverifybuyername");
        list.add("passverifybuyertaxno");
        // Field names come from the invoice-entry and write-off field helpers, plus the personal
        // reimbursement-control company field from ReimburseControlUtils, so they follow those
        // helpers.
        list.addAll(InvoiceEntryfields.getInstance().getAllFiedName());
        list.addAll(DailyReimburseWriteOffFields.getInstance().getAllFiedName());
        list.add(ReimburseControlUtils.getPersonReimCtlCompanyField());
        list.add("currency");
        list.add("needsuppleinvoice");
        list.add("expenseitem");
        list.add("writeoffapply");
        list.add("expenseitemfield");
        list.add("writeoffmoney");
        list.add("sourceexpenseitem");
        list.add("sourceapplyentryid");
        list.add("accountentry");
        // Payer details of each collection entry are loaded as dotted sub-fields under
        // accountentry.
        list.add("accountentry.payerbank");
        list.add("accountentry.payertype");
        list.add("accountentry.casorg");
        list.add("accountentry.payer");
        list.add("accountentry.payeraccount");

    }

    @SdkDeprecated
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registered before the key test, so this validator runs for any operation bound to this
        // plugin, not only submit.
        e.addValidator(new ReimburseBillSubmitValidator());
        // The key match ignores case, so "Submit" and "SUBMIT" also get the full set of validators
        // below.
        if (StringUtils.equalsIgnoreCase((String)operateMeta.get("key"), "submit")) {
            e.addValidator(new CurrencyDisableSubmitValidator());
            e.addValidator(new ReimSubmitCheckInvoiceValidator());
            e.addValidator(new ReimSubmitCheckProxyTaxValidator());
            e.addValidator(new ReimBillOverApplySubmitValidator());
            // 借款清还校验
            e.addValidator(new LoanClearAmountSubmitValidator(DailyReimburseWriteOffFields.getInstance()));
            // 借款币种不一致校验
            e.addValidator(new LoanAndAccountCurrencyUniqueValidator());
            // 金额校验
            e.addValidator(new ReimSubmitCheckAmountValidator());

            e.addValidator(new PayeraccountSubmitValidator());
            //检测报销费用事项非法性校验，未添加过时才添加
            List<AbstractValidator> validators = e.getValidators();
            // Matches by exact runtime class with ==, so an instance of a subclass of
            // ErBillCheckExpItemCanUseValidator does not count as already present.
            Optional<AbstractValidator> any = validators.stream().filter(validator -> {
                Class<?> validatorClass = validator.getClass();
                if (validatorClass == ErBillCheckExpItemCanUseValidator.class) {
                    return true;
                }
                return false;
            }).findAny();
            // Adds the expense-item check only when no earlier plugin registered it, so the check
            // is not added twice to the same operation.
            if(!any.isPresent()) {
                e.addValidator(new ErBillCheckExpItemCanUseValidator());
            }
            e.addValidator(new BillPoolOverDescValidator());
        }

        if (StringUtils.equalsIgnoreCase((String)operateMeta.get("key"), "saveapprove")) {
        }
    }

    /**
     * 事务操作前，将收款金额为空或为零的收款分录的未付金额置零，并校验票据税额差异
     * 
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 获取操作数据包
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Collection entries are settled before the tax check for each bill in the batch.
            dealAccountEntry(dataEntity);
            dealTaxAmountDifference(dataEntity);                  
        }
    }

    private void dealAccountEntry(DynamicObject dataEntity) {
        // An empty collection skips the loop, and the bill is left unchanged.
        DynamicObjectCollection accpEntrys = dataEntity.getDynamicObjectCollection("accountentry");
        Iterator<DynamicObject> accIterator = accpEntrys.iterator();
        while (accIterator.hasNext()) {
            DynamicObject accEntry = accIterator.next();
            BigDecimal accEntryAmount = accEntry.getBigDecimal("receiveamount");
            // compareTo treats 0 and 0.00 alike, so both a missing and a zero receive amount reset
            // the unpaid amounts. For example, receiveamount 0.00 sets oriaccnotpayamount and
            // accnotpayamount to 0, while 150.00 leaves them untouched.
            if(null == accEntryAmount || (null != accEntryAmount && accEntryAmount.compareTo(BigDecimal.ZERO) == 0)) {
                // Both the original-currency and the local-currency unpaid amount are cleared
                // together, so the two stay consistent.
                accEntry.set("oriaccnotpayamount", BigDecimal.ZERO);
                accEntry.set("accnotpayamount", BigDecimal.ZERO);
            }
        }
    }
    
    private void dealTaxAmountDifference(DynamicObject dataEntity) {
        // A hash set of the operation key and type; when both strings are equal, the set holds a
        // single element.
        Set<String> operationInfo = Sets.newHashSet((String)operateMeta.get("key"), (String)operateMeta.get("type"));
        // 按当前操作的key和type校验票据税额
        InvoiceUtils
            .checkTaxAmount(dataEntity, DailyReimburseInvoiceMappingType.getInvoiceBillMappingType(), operationInfo);
    }
}
