/*
 * Checks that the upgrade copies each trip expense item's comment into the remark of every
 * language row of that item in t_er_tripexpenseitem_l. The @Before method rebuilds both tables,
 * and the test reads the outcome back with UpgradeRun.one.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeTripExpenseItemRemarkImplTest {

    @Before
    public void tables() {
        // Item 1 has comment 'hotel only' and two language rows with NULL remarks. Item 2 has a
        // NULL comment and one row whose remark is 'old'.
        UpgradeRun.sql("DROP TABLE IF EXISTS t_er_tripexpenseitem", "DROP TABLE IF EXISTS t_er_tripexpenseitem_l",
                "CREATE TABLE t_er_tripexpenseitem (fid BIGINT, fcomment VARCHAR(50))",
                "CREATE TABLE t_er_tripexpenseitem_l (fid BIGINT, flocaleid VARCHAR(10), fremark VARCHAR(50))",
                "INSERT INTO t_er_tripexpenseitem VALUES (1, 'hotel only'), (2, NULL)",
                "INSERT INTO t_er_tripexpenseitem_l VALUES (1, 'zh_CN', NULL), (1, 'en_US', NULL), (2, 'zh_CN', 'old')");
    }

    @Test
    public void commentIsCopiedToTheRemarkOfEveryLanguage() {
        JSONObject out = UpgradeRun.run(UpgradeTripExpenseItemRemarkImpl.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        // Both language rows of item 1 must carry the comment.
        assertEquals(2L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_tripexpenseitem_l WHERE fremark = 'hotel only'")).longValue());
        // Item 2's single row must end NULL, so its 'old' remark is replaced by the NULL comment
        // rather than kept.
        assertNull(UpgradeRun.one("SELECT fremark FROM t_er_tripexpenseitem_l WHERE fid = 2"));
    }
}
