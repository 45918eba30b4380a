/*
 * Checks that ReimSubmitCheckInvoiceValidator compares each expense row's currency with the
 * currency of the invoice linked to it. Each bill has one expense row (id 11) and one invoice row
 * (id 21), tied by one invoiceandexpense row. The parameter is saved for org 10, which is both
 * company and costcompany here, so the test does not tell which of the two the validator reads.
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

public class ReimSubmitCheckInvoiceValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        // System parameters are cleared as well, since the test stores one through
        // ErCommonUtils.saveEMParameter.
        SystemParamServiceHelper.clear();
    }

    /** A daily reimbursement with one expense row (currency 1) linked to one invoice in the given currency. */
    private static DynamicObject reimbursement(long id, long invoiceCurrencyId) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", 10L));
        bill.set("costcompany", Ops.stored("bos_org", 10L));
        // The compared currency sits on the expense row as entrycurrency, not on the bill head.
        DynamicObject expense = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        expense.set("id", 11L);
        expense.set("entrycurrency", Ops.stored("bd_currency", 1L));
        // invoicefrom is "0" on the invoice row; the test keeps it fixed for both bills.
        DynamicObject invoice = bill.getDynamicObjectCollection("invoiceentry").addNew();
        invoice.set("id", 21L);
        invoice.set("invoicefrom", "0");
        invoice.set("invoicecurrency", Ops.stored("bd_currency", invoiceCurrencyId));
        // expenseentryid and invoiceentryid carry the row ids 11 and 21 set above, so the two rows
        // pair up.
        DynamicObject link = bill.getDynamicObjectCollection("invoiceandexpense").addNew();
        link.set("expenseentryid", 11L);
        link.set("invoiceentryid", 21L);
        return bill;
    }

    /** With the currency check strict ("2"), an expense row in another currency than its invoice stops the bill. */
    @Test
    public void anExpenseRowInAnotherCurrencyThanItsInvoiceIsRefused() {
        // The check is stored for org 10, matching both company fields of the bill.
        ErCommonUtils.saveEMParameter(10L, "checkinvoicecurrencytype", "2");
        // Bill 1's invoice is in currency 2 against expense currency 1, while bill 2 has 1 against
        // 1.
        OperationResult result = Ops.validate(new ReimSubmitCheckInvoiceValidator(), "er_dailyreimbursebill", "submit",
                reimbursement(1L, 2L), reimbursement(2L, 1L));
        // The row number in the message counts expense rows from 1.
        assertEquals(Arrays.asList("第1行费用明细币种与发票信息币种不一致，请修改。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
