/*
 * Checks the save of a checking pay bill. The header invoice amount is the sum of the invoice
 * totals, and the offset tax is the sum of the invoice offset amounts. The difference is that
 * offset minus the detail tax.
 */
package kd.fi.er.opplugin.trip.checkingpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class CheckingpayOpPluginTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void saveTotalsInvoicesAndOffsetTaxDifference() {
        DynamicObject bill = Ops.entity("er_checkingpaybill", 1L);
        DynamicObject inv1 = bill.getDynamicObjectCollection("invoiceentry").addNew();
        inv1.set("totalamount", new BigDecimal("500"));
        inv1.set("offsetamount", new BigDecimal("80"));
        DynamicObject inv2 = bill.getDynamicObjectCollection("invoiceentry").addNew();
        inv2.set("totalamount", new BigDecimal("300"));
        inv2.set("offsetamount", new BigDecimal("50"));
        bill.getDynamicObjectCollection("entryentity").addNew().set("taxamount", new BigDecimal("100"));

        OperationResult result = Ops.operate(CheckingpayOpPlugin.class, "er_checkingpaybill", "save", "save", bill);
        assertTrue(result.isSuccess());
        // Invoice totals 500 plus 300 give 800.
        assertEquals(0, new BigDecimal("800").compareTo(bill.getBigDecimal("invamount")));
        // Offsets 80 plus 50 give 130.
        assertEquals(0, new BigDecimal("130").compareTo(bill.getBigDecimal("invffsettaxamount")));
        // The 130 offset less the 100 detail tax leaves a difference of 30.
        assertEquals(0, new BigDecimal("30").compareTo(bill.getBigDecimal("differentffsettax")));
    }
}
