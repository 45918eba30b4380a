package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForReimMobInOneExpenseItemTest {

    /** Two invoices returned by the mobile invoice page become invoice rows and one expense row of their total. */
    @Test
    public void returnedInvoicesBecomeOneExpenseRow() {
        JSONObject model = ScreenRun.model(ScreenRun.runFile(ImportInvoiceForReimMobInOneExpenseItem.class));
        JSONArray invoices = model.getJSONArray("invoiceentry");
        assertEquals(2, invoices.size());
        assertEquals("1001", invoices.getJSONObject(0).getString("invoiceno"));
        JSONArray rows = model.getJSONArray("expenseentryentity");
        assertEquals(3, rows.size());
        assertEquals(159, rows.getJSONObject(2).getIntValue("expenseamount"));
        assertEquals("2024-05-02 00:00:00", rows.getJSONObject(2).getString("happendate"));
    }
}
