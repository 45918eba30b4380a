/*
 * Tests the upgrade that copies a voucher's booked date onto the bills the voucher was made from,
 * and onto the plane orders those bills list. The bill and order tables live in SQL through
 * UpgradeRun.sql. The tracker, trip bill and voucher rows come from the JSON store. A second test
 * drops a bill table to force a failed update.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeBookeddateImplTest {

    @Before
    public void tables() {
        // Bills 5 and 6 have no booked date and bill 7 already has one. Plane orders P1 and P2
        // also start empty.
        UpgradeRun.sql("DROP TABLE IF EXISTS er_dailyreimbursebill",
                "CREATE TABLE er_dailyreimbursebill (fid BIGINT, fbookeddate TIMESTAMP)",
                "INSERT INTO er_dailyreimbursebill VALUES (5, NULL), (6, NULL), (7, TIMESTAMP '2021-01-01 00:00:00')",
                "DROP TABLE IF EXISTS er_tripreimbursebill", "CREATE TABLE er_tripreimbursebill (fid BIGINT, fbookeddate TIMESTAMP)",
                "DROP TABLE IF EXISTS er_planeorder", "CREATE TABLE er_planeorder (fordernum VARCHAR(20), fbookeddate TIMESTAMP)",
                "INSERT INTO er_planeorder VALUES ('P1', NULL), ('P2', NULL)");
    }

    @Test
    public void voucherDateGoesToTheBillsItWasMadeFrom() {
        // The trackers tie bills 5 and 7 and trip bill 8 to voucher 77, booked at 2023-03-15
        // 10:30. Trip bill 8 lists plane orders P1 and P2.
        JSONObject out = UpgradeRun.run(UpgradeBookeddateImpl.class, "{"
                + "'ai_daptracker':[{'billtype':'er_dailyreimbursebill','sourcebillid':5,'voucherid':77,'createdate':'2023-01-01'},"
                + "{'billtype':'er_dailyreimbursebill','sourcebillid':7,'voucherid':77,'createdate':'2023-01-01'},"
                + "{'billtype':'er_tripreimbursebill','sourcebillid':8,'voucherid':77,'createdate':'2023-01-01'}],"
                + "'er_tripreimbursebill':[{'id':8,'tripentry':[{'entryentity':[{'ordernum':'P1','orderformid':'er_planeorder'},"
                + "{'ordernum':'P2','orderformid':'er_planeorder'}]}]}],"
                + "'gl_voucher':[{'id':77,'bookeddate':'2023-03-15 10:30'}]}");
        assertNull(out.toJSONString(), out.get("error"));
        // The time of day is dropped: 10:30 becomes midnight.
        assertEquals("2023-03-15 00:00:00.0", String.valueOf(UpgradeRun.one("SELECT fbookeddate FROM er_dailyreimbursebill WHERE fid = 5")));
        // Bill 6 has no tracker row, so it stays null.
        assertNull(UpgradeRun.one("SELECT fbookeddate FROM er_dailyreimbursebill WHERE fid = 6"));
        // Bill 7 keeps its earlier date even though a tracker links it to voucher 77.
        assertEquals("2021-01-01 00:00:00.0", String.valueOf(UpgradeRun.one("SELECT fbookeddate FROM er_dailyreimbursebill WHERE fid = 7")));
        // P2 gets the date through trip bill 8's order entries.
        assertEquals("2023-03-15 00:00:00.0", String.valueOf(UpgradeRun.one("SELECT fbookeddate FROM er_planeorder WHERE fordernum = 'P2'")));
    }

    /** When a bill's table cannot be updated, the step reports failure instead of success. */
    @Test
    public void aFailedUpdateIsReported() {
        // With the table gone, the update of bill 5 fails.
        UpgradeRun.sql("DROP TABLE er_dailyreimbursebill");
        JSONObject out = UpgradeRun.run(UpgradeBookeddateImpl.class, "{"
                + "'ai_daptracker':[{'billtype':'er_dailyreimbursebill','sourcebillid':5,'voucherid':77,'createdate':'2023-01-01'}],"
                + "'gl_voucher':[{'id':77,'bookeddate':'2023-03-15 10:30'}]}");
        assertNull(out.toJSONString(), out.get("error"));
        // The failure comes back as success false in returned, not as a thrown error.
        assertEquals(Boolean.FALSE, out.getJSONObject("returned").getBoolean("success"));
    }
}
