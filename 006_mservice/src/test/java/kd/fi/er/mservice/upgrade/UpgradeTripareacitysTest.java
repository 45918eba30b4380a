/*
 * Checks that the upgrade rebuilds t_er_triparea_citys from the city ids in T_ER_TripAreaEntry,
 * one row per entry, keyed by area id. It also checks that rows already in that table are removed.
 * The @Before method rebuilds all three tables before each run.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeTripareacitysTest {

    @Before
    public void tables() {
        // Area 1 has cities 101 and 102, and area 2 has city 201. One stale row points area 9 at
        // city 999.
        UpgradeRun.sql("DROP TABLE IF EXISTS T_ER_TripArea", "DROP TABLE IF EXISTS T_ER_TripAreaEntry",
                "DROP TABLE IF EXISTS t_er_triparea_citys",
                "CREATE TABLE T_ER_TripArea (fid BIGINT)", "CREATE TABLE T_ER_TripAreaEntry (fid BIGINT, fcityid BIGINT)",
                "CREATE TABLE t_er_triparea_citys (fpkid BIGINT, fid BIGINT, fbasedataid BIGINT)",
                "INSERT INTO T_ER_TripArea VALUES (1), (2)",
                "INSERT INTO T_ER_TripAreaEntry VALUES (1, 101), (1, 102), (2, 201)",
                "INSERT INTO t_er_triparea_citys VALUES (7, 9, 999)");
    }

    @Test
    public void citiesOfTheAreaEntriesReplaceTheOldRows() {
        JSONObject out = UpgradeRun.run(UpgradeTripareacitys.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        // Entries give 2 + 1 = 3 rows. The count of exactly 3, with none for city 999, shows the
        // stale row was deleted rather than kept beside the new ones.
        assertEquals(3L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_triparea_citys")).longValue());
        assertEquals(2L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_triparea_citys WHERE fid = 1")).longValue());
        assertEquals(0L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_triparea_citys WHERE fbasedataid = 999")).longValue());
    }
}
