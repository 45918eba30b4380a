/*
 * Checks that the currency validator refuses a reimbursement whose invoice is in a disabled
 * currency. The message names the currency number. A bill whose invoice is in an enabled currency
 * passes.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.testsupport.Ops;

public class CurrencyDisableSubmitValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Builds an unsaved bill with a single invoice row in the given currency.
     */
    private static DynamicObject withInvoiceCurrency(long id, DynamicObject currency) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.getDynamicObjectCollection("invoiceentry").addNew().set("invoicecurrency", currency);
        return bill;
    }

    @Test
    public void anInvoiceInADisabledCurrencyBlocksSubmit() {
        // Both currencies are stored, so the validator can find them; only USD has enable false.
        DynamicObject usd = Ops.stored("bd_currency", 2L, "number", "USD", "enable", false);
        DynamicObject cny = Ops.stored("bd_currency", 1L, "number", "CNY", "enable", true);
        assertEquals(Arrays.asList("发票币种“USD”已禁用，请修改。"),
                Ops.messages(Ops.validate(new CurrencyDisableSubmitValidator(), "er_dailyreimbursebill", "submit", withInvoiceCurrency(10L, usd))));
        assertTrue(Ops.validate(new CurrencyDisableSubmitValidator(), "er_dailyreimbursebill", "submit", withInvoiceCurrency(11L, cny)).isSuccess());
    }
}
