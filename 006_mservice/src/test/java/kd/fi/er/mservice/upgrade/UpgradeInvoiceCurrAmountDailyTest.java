/*
 * Tests the daily-reimbursement invoice upgrade, which fills in missing local-currency amounts and
 * rates. It uses the bill and invoice tables and the rate store from InvoiceCurrAmountTables, with
 * the bill in currency 1 for company 100.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeInvoiceCurrAmountDailyTest {

    @Before
    public void tables() {
        InvoiceCurrAmountTables.create("t_er_dailyreimbursebill", "T_ER_INVOICEINFO", false);
    }

    @Test
    public void invoiceWithoutLocalAmountGetsItFromTheRate() {
        JSONObject out = UpgradeRun.run(UpgradeInvoiceCurrAmountDaily.class, InvoiceCurrAmountTables.STORE);
        assertNull(out.toJSONString(), out.get("error"));
        // Invoice 11 is in currency 1, the same as the base currency, so it gets rate 1 and its
        // local amount equals its total of 120.5.
        assertEquals(0, new BigDecimal("120.5").compareTo((BigDecimal) UpgradeRun.one("SELECT fcurrtotalamount FROM T_ER_INVOICEINFO WHERE fentryid = 11")));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) UpgradeRun.one("SELECT finvexchangerate FROM T_ER_INVOICEINFO WHERE fentryid = 11")));
        // Invoice 12 is in currency 2. It takes 7.1 from the rate row effective from 2024, not 6.9
        // from the row that expired at the end of 2023. The local amount is 100 x 7.1 = 710.
        assertEquals(0, new BigDecimal("7.1").compareTo((BigDecimal) UpgradeRun.one("SELECT finvexchangerate FROM T_ER_INVOICEINFO WHERE fentryid = 12")));
        assertEquals(0, new BigDecimal("710").compareTo((BigDecimal) UpgradeRun.one("SELECT fcurrtotalamount FROM T_ER_INVOICEINFO WHERE fentryid = 12")));
        // Invoice 13 already had its local amount of 99, which is kept.
        assertEquals(0, new BigDecimal("99").compareTo((BigDecimal) UpgradeRun.one("SELECT fcurrtotalamount FROM T_ER_INVOICEINFO WHERE fentryid = 13")));
    }
}
