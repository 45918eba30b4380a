/*
 * Checks that the upgrade fills in the supplier number and function number of trip log rows by
 * mapping their stored display text. Only recent rows with status 'B' are changed. The @Before
 * method rebuilds t_er_trip_log with three rows that differ in status and age.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeTripLogImplTest {

    @Before
    public void tables() {
        // Row 1 is status 'B' and current, and it has both a server text and a function text. Row
        // 2 has the same server text but status 'A'. Row 3 has another server text, status 'B',
        // and is dated 30 days back.
        UpgradeRun.sql("DROP TABLE IF EXISTS t_er_trip_log",
                "CREATE TABLE t_er_trip_log (fid BIGINT, fserver VARCHAR(20), fservernumber VARCHAR(20), ffunction VARCHAR(20),"
                        + " ffunctionnumber VARCHAR(30), fstatus CHAR(1), fopdate TIMESTAMP)",
                "INSERT INTO t_er_trip_log VALUES (1, '携程', NULL, '出差申请单', NULL, 'B', CURRENT_TIMESTAMP),"
                        + " (2, '携程', NULL, NULL, NULL, 'A', CURRENT_TIMESTAMP),"
                        + " (3, '美团', NULL, NULL, NULL, 'B', DATEADD('DAY', -30, CURRENT_TIMESTAMP))");
    }

    @Test
    public void recentFailedLogsGetTheSupplierAndFunctionNumbers() {
        JSONObject out = UpgradeRun.run(UpgradeTripLogImpl.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        // Row 1's server text must map to "XIECHENG" and its function text to "er_tripreqbill".
        assertEquals("XIECHENG", UpgradeRun.one("SELECT fservernumber FROM t_er_trip_log WHERE fid = 1"));
        assertEquals("er_tripreqbill", UpgradeRun.one("SELECT ffunctionnumber FROM t_er_trip_log WHERE fid = 1"));
        // Row 2 (status 'A') and row 3 (30 days old) must keep a NULL supplier number.
        assertNull(UpgradeRun.one("SELECT fservernumber FROM t_er_trip_log WHERE fid = 2"));
        assertNull(UpgradeRun.one("SELECT fservernumber FROM t_er_trip_log WHERE fid = 3"));
    }
}
