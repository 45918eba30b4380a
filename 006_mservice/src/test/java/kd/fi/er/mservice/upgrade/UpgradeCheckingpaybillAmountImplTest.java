/*
 * Tests the upgrade that fills in amounts on checking pay bills from their plane checking bills.
 * Pay bill CP1 was created a day ago and CP2 sixty days ago. Each has one TICKET entry that
 * points, by order number, at a plane checking bill. The test polls until the entry price appears
 * and then checks the header totals of both pay bills.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeCheckingpaybillAmountImplTest {

    /**
     * Nine amount columns that default to 0, shared by the entry table and the order tables.
     * Columns a row does not set read as 0, not null.
     */
    private static final String AMOUNTS = "fticketprice DECIMAL(19,2) DEFAULT 0, fairportprice DECIMAL(19,2) DEFAULT 0,"
            + " ffuelprice DECIMAL(19,2) DEFAULT 0, fendorsementamount DECIMAL(19,2) DEFAULT 0, frefundamount DECIMAL(19,2) DEFAULT 0,"
            + " fotheramount DECIMAL(19,2) DEFAULT 0, fassuranceAmount DECIMAL(19,2) DEFAULT 0, fservicefee DECIMAL(19,2) DEFAULT 0,"
            + " ftotalamount DECIMAL(19,2) DEFAULT 0";

    @Before
    public void tables() {
        // All five order tables get the same id, pay-bill and order-number columns plus the
        // amounts.
        String order = " (fid BIGINT, fpaybillid BIGINT, fordernum VARCHAR(20), " + AMOUNTS + ")";
        // Every table is dropped and rebuilt before each test, so no earlier run leaves rows
        // behind.
        UpgradeRun.sql("DROP TABLE IF EXISTS t_er_checkingpay", "DROP TABLE IF EXISTS t_er_checkingpayentry",
                "DROP TABLE IF EXISTS t_er_planecheckingbill", "DROP TABLE IF EXISTS t_er_traincheckingbill",
                "DROP TABLE IF EXISTS t_er_traincheckingbill_a", "DROP TABLE IF EXISTS t_er_hotelcheckingbill",
                "DROP TABLE IF EXISTS t_er_vehiclecheckingbill", "DROP TABLE IF EXISTS t_er_mealcheckingbill",
                "CREATE TABLE t_er_checkingpay (fid BIGINT, fbillno VARCHAR(20), fcreatetime TIMESTAMP, fplanetotalamount DECIMAL(19,2),"
                        + " frplanetotalamount DECIMAL(19,2), ftraintotalamount DECIMAL(19,2), frtraintotalamount DECIMAL(19,2),"
                        + " fhoteltotalamount DECIMAL(19,2), fvehicletotalamount DECIMAL(19,2), fmealtotalamount DECIMAL(19,2),"
                        + " fservicetotalamount DECIMAL(19,2))",
                "CREATE TABLE t_er_checkingpayentry (FEntryID BIGINT, fid BIGINT, fcheckingbillnum VARCHAR(20), foperationtype VARCHAR(5),"
                        + " fcheckingbillid BIGINT, fserviceitem VARCHAR(10), " + AMOUNTS + ")",
                "CREATE TABLE t_er_planecheckingbill" + order, "CREATE TABLE t_er_traincheckingbill" + order,
                "CREATE TABLE t_er_traincheckingbill_a (fid BIGINT, fticketprice DECIMAL(19,2) DEFAULT 0, frefundamount DECIMAL(19,2) DEFAULT 0)",
                "CREATE TABLE t_er_hotelcheckingbill" + order, "CREATE TABLE t_er_vehiclecheckingbill" + order,
                "CREATE TABLE t_er_mealcheckingbill" + order,
                "INSERT INTO t_er_checkingpay (fid, fbillno, fcreatetime) VALUES (1, 'CP1', DATEADD('DAY', -1, CURRENT_TIMESTAMP)),"
                        + " (2, 'CP2', DATEADD('DAY', -60, CURRENT_TIMESTAMP))",
                "INSERT INTO t_er_checkingpayentry (FEntryID, fid, fcheckingbillnum, fserviceitem) VALUES (11, 1, 'PL1', 'TICKET'),"
                        + " (21, 2, 'PL2', 'TICKET')",
                "INSERT INTO t_er_planecheckingbill (fid, fpaybillid, fordernum, fticketprice, ffuelprice, frefundamount, fservicefee)"
                        + " VALUES (101, 1, 'PL1', 800, 50, 30, 20), (102, 2, 'PL2', 500, 0, 0, 0)");
    }

    @Test
    public void recentCheckingPayBillsGetTheirPlaneTotalsAndEntryPrices() throws InterruptedException {
        JSONObject out = UpgradeRun.run(UpgradeCheckingpaybillAmountImpl.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        String entry = "SELECT fticketprice FROM t_er_checkingpayentry WHERE FEntryID = 11";
        // Polls up to 100 times with 50 ms waits, about 5 s, while entry 11's ticket price is
        // still the default 0. The assertions below then run whether or not the price arrived.
        for (int i = 0; i < 100 && ((BigDecimal) UpgradeRun.one(entry)).signum() == 0; i++) {
            Thread.sleep(50);
        }
        // Entry 11 takes the ticket price 800 of PL1, the order it names.
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) UpgradeRun.one(entry)));
        assertEquals("2", UpgradeRun.one("SELECT foperationtype FROM t_er_checkingpayentry WHERE FEntryID = 11"));
        // The expected plane total 850 and refund total 30 come from bill 101's amounts.
        assertEquals(0, new BigDecimal("850").compareTo((BigDecimal) UpgradeRun.one("SELECT fplanetotalamount FROM t_er_checkingpay WHERE fid = 1")));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) UpgradeRun.one("SELECT frplanetotalamount FROM t_er_checkingpay WHERE fid = 1")));
        // CP2, created sixty days ago, does not get a plane total, so the column stays null.
        assertNull(UpgradeRun.one("SELECT fplanetotalamount FROM t_er_checkingpay WHERE fid = 2"));
    }
}
