/*
 * Checks that the upgrade sets each bill's invoice-modified flag from its invoice rows. Trip bills
 * get rows created in T_ER_ReimburseBill_a, while daily and public bills have fisinvoicemodified
 * written in place. The @Before method rebuilds all six tables, and the test reads single cells
 * back through UpgradeRun.one.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeIsInvoiceModifyHistoryDataTest {

    @Before
    public void tables() {
        // Invoice value '2' appears on fid 1 (t_er_invoiceinfo) and fid 5
        // (t_er_pubreiminvoiceinfo), and '1' appears on fid 3. Trip bills 1 and 2 start with no
        // row in the _a table, while the daily and public bills start with a NULL flag.
        UpgradeRun.sql("DROP TABLE IF EXISTS T_ER_ReimburseBill", "DROP TABLE IF EXISTS T_ER_ReimburseBill_a",
                "DROP TABLE IF EXISTS t_er_dailyreimbursebill", "DROP TABLE IF EXISTS t_er_pubreimbill",
                "DROP TABLE IF EXISTS t_er_invoiceinfo", "DROP TABLE IF EXISTS t_er_pubreiminvoiceinfo",
                "CREATE TABLE T_ER_ReimburseBill (fid BIGINT)",
                "CREATE TABLE T_ER_ReimburseBill_a (fid BIGINT, fisinvoicemodified CHAR(1))",
                "CREATE TABLE t_er_dailyreimbursebill (fid BIGINT, fisinvoicemodified CHAR(1))",
                "CREATE TABLE t_er_pubreimbill (fid BIGINT, fisinvoicemodified CHAR(1))",
                "CREATE TABLE t_er_invoiceinfo (fid BIGINT, finvoiceischange CHAR(1))",
                "CREATE TABLE t_er_pubreiminvoiceinfo (fid BIGINT, finvoiceischange CHAR(1))",
                "INSERT INTO T_ER_ReimburseBill VALUES (1), (2)",
                "INSERT INTO t_er_dailyreimbursebill VALUES (1, NULL), (3, NULL)",
                "INSERT INTO t_er_pubreimbill VALUES (5, NULL)",
                "INSERT INTO t_er_invoiceinfo VALUES (1, '2'), (3, '1')",
                "INSERT INTO t_er_pubreiminvoiceinfo VALUES (5, '2')");
    }

    @Test
    public void billsWithAChangedInvoiceAreMarkedModified() {
        JSONObject out = UpgradeRun.run(UpgradeIsInvoiceModifyHistoryData.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        // The _a table starts empty and must end with two rows, one for each of trip bills 1 and
        // 2.
        assertEquals(2L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM T_ER_ReimburseBill_a")).longValue());
        // Trip bill 1 shares fid 1 with the t_er_invoiceinfo row marked '2', so it becomes '1'.
        // Trip bill 2 has no invoice row and becomes '0'.
        assertEquals("1", UpgradeRun.one("SELECT fisinvoicemodified FROM T_ER_ReimburseBill_a WHERE fid = 1"));
        assertEquals("0", UpgradeRun.one("SELECT fisinvoicemodified FROM T_ER_ReimburseBill_a WHERE fid = 2"));
        // Daily bills read the same t_er_invoiceinfo table. Fid 1 (invoice '2') becomes '1', fid 3
        // (invoice '1') becomes '0', and public bill 5 (invoice '2') becomes '1'.
        assertEquals("1", UpgradeRun.one("SELECT fisinvoicemodified FROM t_er_dailyreimbursebill WHERE fid = 1"));
        assertEquals("0", UpgradeRun.one("SELECT fisinvoicemodified FROM t_er_dailyreimbursebill WHERE fid = 3"));
        assertEquals("1", UpgradeRun.one("SELECT fisinvoicemodified FROM t_er_pubreimbill WHERE fid = 5"));
    }
}
