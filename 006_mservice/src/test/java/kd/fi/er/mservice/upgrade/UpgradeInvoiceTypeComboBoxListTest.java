/*
 * Checks that the invoice-type upgrade writes base-data ids into the id column of every table in
 * TABLES by matching each row's code to t_er_invoicetype.fnumber. It also checks that the step
 * reports failure when one of those tables cannot be updated. The @Before method rebuilds the base
 * table and all thirteen target tables before each test.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class UpgradeInvoiceTypeComboBoxListTest {

    /** Each table with its id column and its code column. */
    private static final String[][] TABLES = {
            {"t_er_invoicemergerule", "finvoicetypef7", "finvoicetype"}, {"t_er_rel_exp_ratetype", "finvoicetypef7", "finvoicetype"},
            {"t_er_invoiceinfocp", "finvoicetypeid", "finvoicetype"}, {"t_er_expensedetail", "finvoicetypeiditem", "finvoicetypeitem"},
            {"t_er_invoiceinfo", "finvoicetypeid", "finvoicetype"}, {"t_er_dailyresharedetail", "finvoicetypeiditem", "finvoicetypeitem"},
            {"t_er_pubreimexpdet", "finvoicetypeiditem", "finvoicetypeitem"}, {"t_er_pubreiminvoiceinfo", "finvoicetypeid", "finvoicetype"},
            {"t_er_publicresharedetail", "finvoicetypeiditem", "finvoicetypeitem"}, {"T_ER_ReimburseEntry", "finvoicetypeiditem", "finvoicetypeitem"},
            {"t_er_tripresharedetail", "finvoicetypeiditem", "finvoicetypeitem"}, {"t_er_expensesharedetail", "finvoicetypeiditem", "finvoicetypeitem"},
            {"t_er_expensesharewait", "finvoicetypeiditem", "finvoicetypeitem"}};

    @Before
    public void tables() {
        // The base data maps code '1' to 1001 and code '4' to 1004. Every target table gets two
        // rows with id 0: code '4' has a match and must become 1004, while code '9' has none and
        // must stay 0.
        List<String> sql = new ArrayList<>();
        sql.add("DROP TABLE IF EXISTS t_er_invoicetype");
        sql.add("CREATE TABLE t_er_invoicetype (fid BIGINT, fnumber VARCHAR(10))");
        sql.add("INSERT INTO t_er_invoicetype VALUES (1001, '1'), (1004, '4')");
        for (String[] t : TABLES) {
            sql.add("DROP TABLE IF EXISTS " + t[0]);
            sql.add("CREATE TABLE " + t[0] + " (" + t[1] + " BIGINT, " + t[2] + " VARCHAR(10))");
            sql.add("INSERT INTO " + t[0] + " VALUES (0, '4'), (0, '9')");
        }
        UpgradeRun.sql(sql.toArray(new String[0]));
    }

    @Test
    public void invoiceTypeCodesGetTheIdsOfTheInvoiceTypeBaseData() throws InterruptedException {
        // A null store means the input carries no "store" entry, so the step works from the
        // database tables alone.
        JSONObject out = UpgradeRun.run(UpgradeInvoiceTypeComboBoxList.class, null);
        assertNull(out.toJSONString(), out.get("error"));
        // t_er_expensesharewait is the last entry of TABLES. The loop polls it up to 100 times, 50
        // ms apart (about 5 seconds in all), until its code-'4' row leaves 0. Only then are all
        // tables asserted, so the checks don't run before the updates show.
        String last = "SELECT finvoicetypeiditem FROM t_er_expensesharewait WHERE finvoicetypeitem = '4'";
        for (int i = 0; i < 100 && ((Number) UpgradeRun.one(last)).longValue() == 0; i++) {
            Thread.sleep(50);
        }
        for (String[] t : TABLES) {
            // The table name is the assertion message, so a failure names the table whose id was
            // not written or was wrongly overwritten.
            assertEquals(t[0], 1004L, ((Number) UpgradeRun.one("SELECT " + t[1] + " FROM " + t[0] + " WHERE " + t[2] + " = '4'")).longValue());
            assertEquals(t[0], 0L, ((Number) UpgradeRun.one("SELECT " + t[1] + " FROM " + t[0] + " WHERE " + t[2] + " = '9'")).longValue());
        }
    }

    /** When one table cannot be updated, the step reports failure instead of success. */
    @Test
    public void aFailedUpdateIsReported() {
        // Dropping the last target table makes its update fail. The result is read from
        // "returned".success, which must be FALSE.
        UpgradeRun.sql("DROP TABLE t_er_expensesharewait");
        JSONObject out = UpgradeRun.run(UpgradeInvoiceTypeComboBoxList.class, null);
        assertEquals(Boolean.FALSE, out.getJSONObject("returned").getBoolean("success"));
    }
}
