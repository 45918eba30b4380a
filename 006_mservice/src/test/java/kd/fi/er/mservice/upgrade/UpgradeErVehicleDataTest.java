/*
 * Tests the upgrade that turns seat-grade attribute values into vehicle rows. It checks the
 * vehicle and vehicle-name tables after one run.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeErVehicleDataTest {

    @Before
    public void tables() {
        // The seat grades hold '1', '11' twice and '12'. A vehicle numbered '12' already exists.
        UpgradeRun.sql("DROP TABLE IF EXISTS t_er_seatgrade", "DROP TABLE IF EXISTS t_er_vehicle", "DROP TABLE IF EXISTS t_er_vehicle_l",
                "CREATE TABLE t_er_seatgrade (fattribute VARCHAR(20))",
                "CREATE TABLE t_er_vehicle (FID BIGINT, FDESCRIPTION VARCHAR(50), FMASTERID BIGINT, FSTATUS CHAR(1), FNUMBER VARCHAR(20),"
                        + " FCREATETIME TIMESTAMP, FMODIFIERID BIGINT, FENABLE CHAR(1), FISPRESET CHAR(1), FMODIFYTIME TIMESTAMP,"
                        + " FTRIPCONTROL CHAR(1), FCREATORID BIGINT)",
                "CREATE TABLE t_er_vehicle_l (FID BIGINT, FPKID VARCHAR(36), FLOCALEID VARCHAR(10), FNAME VARCHAR(50))",
                "INSERT INTO t_er_seatgrade VALUES ('1'), ('11'), ('11'), ('12')",
                "INSERT INTO t_er_vehicle (FID, FNUMBER) VALUES (1, '12')");
    }

    @Test
    public void unknownSeatAttributesBecomeVehicles() {
        JSONObject out = UpgradeRun.run(UpgradeErVehicleData.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        // Although '11' appears twice among the seat grades, only one vehicle gets that number.
        assertEquals(1L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_vehicle WHERE FNUMBER = '11'")).longValue());
        // Two vehicles in total: the existing '12' and the new '11'. No vehicle is added for '1',
        // and '12' is not added again.
        assertEquals(2L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_vehicle")).longValue());
        // Only the new vehicle gets a name row, and its name is its number.
        assertEquals("11", UpgradeRun.one("SELECT l.FNAME FROM t_er_vehicle_l l JOIN t_er_vehicle v ON v.FID = l.FID"));
    }
}
