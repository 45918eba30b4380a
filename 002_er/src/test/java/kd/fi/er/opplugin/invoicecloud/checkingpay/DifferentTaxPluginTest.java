/*
 * Tests DifferentTaxPlugin on submitted checking pay bills. It takes the tax difference only for
 * invoice types named in the stored sync setting and leaves it at zero for other types.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class DifferentTaxPluginTest {

    @Before
    public void setUp() {
        Ops.reset();
        // The setting names invoice types "1" and "4", so a type "4" invoice qualifies and a type
        // "2" invoice does not.
        Ops.stored("er_tripsync_setting", 1L, "number", "invoice_deductibleTax_difference", "value", "1,4");
    }

    /**
     * Builds an unstored pay bill with operation type "1", one invoice of the given type (total
     * 106, offset 6) and one entry of 106 with tax 5.
     */
    private static DynamicObject payBill(long id, String invoiceType) {
        DynamicObject bill = Ops.entity("er_checkingpaybill", id);
        bill.set("operationtype", "1");
        DynamicObject invoice = bill.getDynamicObjectCollection("invoiceentry").addNew();
        invoice.set("invoicetype", invoiceType);
        invoice.set("totalamount", new BigDecimal("106"));
        invoice.set("offsetamount", new BigDecimal("6"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("actentryamount", new BigDecimal("106"));
        entry.set("taxamount", new BigDecimal("5"));
        return bill;
    }

    @Test
    public void theTaxDifferenceIsTakenWhenConfiguredInvoicesMatchTheAmounts() {
        DynamicObject matching = payBill(1L, "4");
        OperationResult result = Ops.operate(DifferentTaxPlugin.class, "er_checkingpaybill", "submit", "submit", matching);
        assertTrue(result.isSuccess());
        // The expected 1 is the invoice's offset amount 6 less the entry's tax amount 5, with
        // total 106 equal on both sides.
        assertEquals(0, BigDecimal.ONE.compareTo(matching.getBigDecimal("differenttax")));

        DynamicObject otherType = payBill(2L, "2");
        Ops.operate(DifferentTaxPlugin.class, "er_checkingpaybill", "submit", "submit", otherType);
        // Same amounts, but type "2" is not in the setting, so the difference stays zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(otherType.getBigDecimal("differenttax")));
    }
}
