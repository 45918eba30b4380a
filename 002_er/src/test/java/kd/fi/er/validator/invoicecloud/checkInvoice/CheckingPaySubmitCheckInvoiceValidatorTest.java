/*
 * Checks that CheckingPaySubmitCheckInvoiceValidator compares a settlement bill's currency with
 * the currency of each linked invoice. The currency check is switched on for org 20, the applier
 * company, and not for the company, org 10.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class CheckingPaySubmitCheckInvoiceValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        // System parameters are cleared too, because the test saves one with
        // ErCommonUtils.saveEMParameter.
        SystemParamServiceHelper.clear();
    }

    /**
     * The bill currency is always 1, and only the invoice currency varies with the argument.
     */
    private static DynamicObject payment(long id, long invoiceCurrencyId) {
        DynamicObject bill = Ops.entity("er_checkingpaybill", id);
        bill.set("company", Ops.stored("bos_org", 10L));
        bill.set("appliercompany", Ops.stored("bos_org", 20L));
        bill.set("currency", Ops.stored("bd_currency", 1L));
        // Settlement row id 11 is what the link row below points at through expenseentryid.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("id", 11L);
        DynamicObject invoice = bill.getDynamicObjectCollection("invoiceentry").addNew();
        invoice.set("id", 21L);
        invoice.set("invoicefrom", "0");
        invoice.set("invoicecurrency", Ops.stored("bd_currency", invoiceCurrencyId));
        // The link pairs row 11 with invoice 21 by id; without it the validator has no pair to
        // compare.
        DynamicObject link = bill.getDynamicObjectCollection("invoiceandexpense").addNew();
        link.set("expenseentryid", 11L);
        link.set("invoiceentryid", 21L);
        return bill;
    }

    /** With the applier company's currency check strict, invoices must be in the payment's currency. */
    @Test
    public void invoicesMustBeInThePaymentsCurrency() {
        // The parameter is keyed by org 20, the appliercompany, which fixes that the check is read
        // from the applier company.
        ErCommonUtils.saveEMParameter(20L, "checkinvoicecurrencytype", "2");
        OperationResult result = Ops.validate(new CheckingPaySubmitCheckInvoiceValidator(), "er_checkingpaybill", "submit",
                payment(1L, 2L), payment(2L, 1L));
        // Only bill 1, with invoice currency 2 against bill currency 1, is reported, and the
        // message names row 1.
        assertEquals(Arrays.asList("“结算单关联信息”第1行的币种与发票信息的币种不一致，请修改。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
