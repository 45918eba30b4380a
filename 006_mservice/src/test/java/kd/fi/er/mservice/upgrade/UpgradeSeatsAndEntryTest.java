/*
 * Checks that the upgrade turns the comma-separated cabin codes of vehicle standards into entry
 * rows and seat-grade rows. Matching uses the er_seatgradestd records given in the store. The
 * @Before method rebuilds the standard, entry and seats tables with three standards before the
 * step runs.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeSeatsAndEntryTest {

    @Before
    public void tables() {
        // Standard 1 holds two codes, '10,30', for 'air'. Standard 2 has an empty cabin, and
        // standard 3 has '10' but type 'bus'.
        UpgradeRun.sql("DROP TABLE IF EXISTS t_er_tripstdvehicle", "DROP TABLE IF EXISTS t_er_tripstdvehicle_entry",
                "DROP TABLE IF EXISTS t_er_tripstdvehicle_seats",
                "CREATE TABLE t_er_tripstdvehicle (fid BIGINT, fcabin VARCHAR(50), fstandardtype VARCHAR(10))",
                "CREATE TABLE t_er_tripstdvehicle_entry (fentryid BIGINT, fid BIGINT, fseq INT, fseat BIGINT)",
                "CREATE TABLE t_er_tripstdvehicle_seats (fpkid BIGINT, fid BIGINT, fbasedataid BIGINT)",
                "INSERT INTO t_er_tripstdvehicle VALUES (1, '10,30', 'air'), (2, '', 'air'), (3, '10', 'bus')");
    }

    @Test
    public void cabinCodesBecomeSeatGradeEntriesOfTheStandard() {
        // Grades 801 and 901 share number '01' but differ in attribute ('2' against '4'). Grade
        // 803 is number '03' with attribute '2'.
        JSONObject out = UpgradeRun.run(UpgradeSeatsAndEntry.class, "{'er_seatgradestd':["
                + "{'id':801,'number':'01','attribute':'2'},{'id':803,'number':'03','attribute':'2'},{'id':901,'number':'01','attribute':'4'}]}");
        assertNull(out.toJSONString(), out.get("error"));
        // Standard 1's two codes must give two entry rows. Across all standards only two seat rows
        // may exist, and none may point at grade 901.
        assertEquals(2L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_tripstdvehicle_entry WHERE fid = 1")).longValue());
        assertEquals(2L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_tripstdvehicle_seats")).longValue());
        assertEquals(0L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_tripstdvehicle_seats WHERE fbasedataid = 901")).longValue());
    }
}
