/*
 * Tests the upgrade that copies each fee standard's single expense item into its multi-select
 * expense-item table. It runs the upgrade twice to check that a rerun adds nothing.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeFeeStandardExpenseitemsTest {

    @Before
    public void tables() {
        // Standard 1 has item 501, standard 2 has item 0 and standard 3 has item 503.
        UpgradeRun.sql("DROP TABLE IF EXISTS t_er_fee_standard", "DROP TABLE IF EXISTS t_er_fee_expenseitems",
                "CREATE TABLE t_er_fee_standard (fid BIGINT, fexpenseitem BIGINT)",
                "CREATE TABLE t_er_fee_expenseitems (fpkid BIGINT, fid BIGINT, fbasedataid BIGINT)",
                "INSERT INTO t_er_fee_standard VALUES (1, 501), (2, 0), (3, 503)");
    }

    @Test
    public void singleExpenseItemIsCopiedToTheMultiSelectOnce() {
        JSONObject out = UpgradeRun.run(UpgradeFeeStandardExpenseitems.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        // Two rows, not three: standard 2's item 0 is not copied.
        assertEquals(2L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_fee_expenseitems")).longValue());
        assertEquals(503L, ((Number) UpgradeRun.one("SELECT fbasedataid FROM t_er_fee_expenseitems WHERE fid = 3")).longValue());
        UpgradeRun.run(UpgradeFeeStandardExpenseitems.class, null);
        // After the second run the count is still 2, so items already copied are not copied again.
        assertEquals(2L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_fee_expenseitems")).longValue());
    }
}
