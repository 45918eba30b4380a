/*
 * Checks the checking-pay variant of the invoice currency-amount upgrade. The @Before method
 * rebuilds the bill and invoice tables through InvoiceCurrAmountTables. The test then runs the
 * step via UpgradeRun with InvoiceCurrAmountTables.STORE as its store and reads single cells back
 * with UpgradeRun.one. Entry 11 must end with rate 1 and local amount 120.5, entry 12 with rate
 * 7.1 and amount 710, and entry 13 with amount 99.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeInvoiceCurrAmountPayTest {

    @Before
    public void tables() {
        InvoiceCurrAmountTables.create("t_er_checkingpay", "t_er_invoiceinfocp", true);
    }

    @Test
    public void invoiceWithoutLocalAmountGetsItFromTheRate() {
        JSONObject out = UpgradeRun.run(UpgradeInvoiceCurrAmountPay.class, InvoiceCurrAmountTables.STORE);
        assertNull(out.toJSONString(), out.get("error"));
        // compareTo is used rather than equals, so 120.5 still matches when the column hands back
        // a wider scale such as 120.5000000000.
        assertEquals(0, new BigDecimal("120.5").compareTo((BigDecimal) UpgradeRun.one("SELECT fcurrtotalamount FROM t_er_invoiceinfocp WHERE fentryid = 11")));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) UpgradeRun.one("SELECT finvexchangerate FROM t_er_invoiceinfocp WHERE fentryid = 11")));
        assertEquals(0, new BigDecimal("7.1").compareTo((BigDecimal) UpgradeRun.one("SELECT finvexchangerate FROM t_er_invoiceinfocp WHERE fentryid = 12")));
        assertEquals(0, new BigDecimal("710").compareTo((BigDecimal) UpgradeRun.one("SELECT fcurrtotalamount FROM t_er_invoiceinfocp WHERE fentryid = 12")));
        assertEquals(0, new BigDecimal("99").compareTo((BigDecimal) UpgradeRun.one("SELECT fcurrtotalamount FROM t_er_invoiceinfocp WHERE fentryid = 13")));
    }
}
