/*
 * Tests the upgrade that lengthens DIDI order numbers with passenger, destination and a type
 * letter. The number is rewritten both on the order tables and wherever a reimbursement or
 * checking table names it. Setup builds the order, checking and reference tables. It puts in one
 * DIDI train order D100 for passenger Li arriving in Wuhan, one CTRIP order C200, and a
 * reimbursement entry naming D100.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeDIDIOrdernumServiceTest {

    @Before
    public void tables() {
        List<String> sql = new ArrayList<>();
        // Column set shared by the eight order and checking tables. The upgrade reads passenger,
        // traveller, destination city, status and type from these columns.
        String order = " (FID BIGINT, FORDERNUM VARCHAR(100), FBILLNO VARCHAR(100), FORIORDERNUM VARCHAR(100), FSERVER VARCHAR(20),"
                + " FORDERSTATUS VARCHAR(5), FORDERTYPE VARCHAR(5), FPASSEGERNAME VARCHAR(20), FTRAVELERNAME VARCHAR(20), FTOCITYNAME VARCHAR(20))";
        for (String t : new String[]{"T_ER_HOTELBILL", "T_ER_PLANEBILL", "T_ER_TRAINBILL", "T_ER_HOTELCHECKINGBILL", "T_ER_PLANECHECKINGBILL",
                "T_ER_TRAINCHECKINGBILL", "T_ER_ALLORDERBILL", "T_ER_ALLCHECKINGBILL"}) {
            sql.add("DROP TABLE IF EXISTS " + t);
            sql.add("CREATE TABLE " + t + order);
        }
        // The _A tables hold the train arrival address, joined to the main row by FID.
        for (String t : new String[]{"T_ER_TRAINBILL_A", "T_ER_TRAINCHECKINGBILL_A"}) {
            sql.add("DROP TABLE IF EXISTS " + t);
            sql.add("CREATE TABLE " + t + " (FID BIGINT, FARRIVEADDRESS VARCHAR(20))");
        }
        sql.add("DROP TABLE IF EXISTS T_ER_TRIPEXPENSEITEM");
        sql.add("CREATE TABLE T_ER_TRIPEXPENSEITEM (FID BIGINT, FOPERATIONTYPE VARCHAR(20))");
        sql.add("DROP TABLE IF EXISTS T_ER_REIMBURSEENTRY");
        sql.add("CREATE TABLE T_ER_REIMBURSEENTRY (FORDERNUM VARCHAR(200), FPROVIDER VARCHAR(20), FEXPENSEITEMID BIGINT)");
        sql.add("DROP TABLE IF EXISTS T_ER_CHECKINGPAYENTRY");
        sql.add("CREATE TABLE T_ER_CHECKINGPAYENTRY (FCHECKINGBILLNUM VARCHAR(100))");
        for (String t : new String[]{"T_ER_DAILYREMORDERENTRY", "T_ER_PUBLICREMORDERENTRY"}) {
            sql.add("DROP TABLE IF EXISTS " + t);
            sql.add("CREATE TABLE " + t + " (FORDERNUMBER VARCHAR(100))");
        }
        // Only order 1 is a DIDI order. Order 2 is a CTRIP order and serves as the control.
        sql.add("INSERT INTO T_ER_TRAINBILL (FID, FORDERNUM, FSERVER, FORDERSTATUS, FPASSEGERNAME) VALUES (1, 'D100', 'DIDI', '2', 'Li'),"
                + " (2, 'C200', 'CTRIP', '2', 'Wang')");
        sql.add("INSERT INTO T_ER_TRAINBILL_A VALUES (1, 'Wuhan')");
        // The reimbursement entry names D100 under provider DIDI with expense item 5.
        sql.add("INSERT INTO T_ER_REIMBURSEENTRY VALUES ('D100', 'DIDI', 5)");
        UpgradeRun.sql(sql.toArray(new String[0]));
    }

    @Test
    public void didiTrainOrderNumberGetsPassengerArrivalAndType() throws InterruptedException {
        JSONObject out = UpgradeRun.run(UpgradeDIDIOrdernumService.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        String entry = "SELECT FORDERNUM FROM T_ER_REIMBURSEENTRY";
        String train = "SELECT FORDERNUM FROM T_ER_TRAINBILL WHERE FID = 1";
        // Polls up to 100 times with 50 ms waits while either row still shows the old number D100.
        for (int i = 0; i < 100 && ("D100".equals(UpgradeRun.one(entry)) || "D100".equals(UpgradeRun.one(train))); i++) {
            Thread.sleep(50);
        }
        // The new number is order-passenger-arrival-type: D100, Li, Wuhan, G.
        assertEquals("D100-Li-Wuhan-G", UpgradeRun.one(entry));
        assertEquals("D100-Li-Wuhan-G", UpgradeRun.one(train));
        // The CTRIP order keeps its number.
        assertEquals("C200", UpgradeRun.one("SELECT FORDERNUM FROM T_ER_TRAINBILL WHERE FID = 2"));
    }

    /** A reimbursement row naming several orders: only the whole number D100 is renamed, not the start of D1000. */
    @Test
    public void aNumberInsideALongerOneIsLeftAlone() {
        // Expense item 5 gets operation type '7'. A second entry lists D1000 and D100 separated by
        // a comma.
        UpgradeRun.sql("INSERT INTO T_ER_TRIPEXPENSEITEM VALUES (5, '7')", "INSERT INTO T_ER_REIMBURSEENTRY VALUES ('D1000,D100', 'DIDI', 5)");
        JSONObject out = UpgradeRun.run(UpgradeDIDIOrdernumService.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        // The LIKE '%,%' filter picks the comma row out from the setup's single-number row. Only
        // the exact item D100 is rewritten.
        assertEquals("D1000,D100-Li-Wuhan-G", UpgradeRun.one("SELECT FORDERNUM FROM T_ER_REIMBURSEENTRY WHERE FORDERNUM LIKE '%,%'"));
    }

    /** A plane order without an order type gets no "null" in its new number. */
    @Test
    public void planeOrderWithoutTypeGetsNoNullText() {
        UpgradeRun.sql("INSERT INTO T_ER_PLANEBILL (FID, FORDERNUM, FSERVER, FTRAVELERNAME, FTOCITYNAME) VALUES (3, 'F9', 'DIDI', 'P', 'C')");
        JSONObject out = UpgradeRun.run(UpgradeDIDIOrdernumService.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        // The missing type leaves an empty last part, so the number ends in a hyphen.
        assertEquals("F9-P-C-", UpgradeRun.one("SELECT FORDERNUM FROM T_ER_PLANEBILL WHERE FID = 3"));
    }
}
