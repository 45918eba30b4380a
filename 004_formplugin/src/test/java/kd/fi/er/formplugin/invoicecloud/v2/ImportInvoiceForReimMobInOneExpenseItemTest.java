/*
 * Checks the mobile reimbursement import that puts all invoices returned by the invoice page into
 * one expense item. Each invoice becomes an invoice row with its count, tax, amount without tax
 * and the seller's and buyer's names and tax numbers, and together they add one expense row.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForReimMobInOneExpenseItemTest {

    /**
     * Two invoices returned by the mobile invoice page become invoice rows (count, tax, seller, buyer) and one expense row of
     * their total; the invoice count label counts them.
     */
    @Test
    public void returnedInvoicesBecomeOneExpenseRow() {
        JSONObject out = ScreenRun.runFile(ImportInvoiceForReimMobInOneExpenseItem.class);
        JSONObject model = ScreenRun.model(out);
        JSONArray invoices = model.getJSONArray("invoiceentry");
        assertEquals(2, invoices.size());
        JSONObject first = invoices.getJSONObject(0);
        assertEquals("1001", first.getString("invoiceno"));
        assertEquals(1, first.getIntValue("count"));
        assertEquals(6, first.getIntValue("taxamount_invoice"));
        assertEquals(6, first.getIntValue("taxrate_invoice"));
        assertEquals(100, first.getIntValue("invoicenotaxamount"));
        assertEquals("Stationery A", first.getString("makeoutcompname"));
        assertEquals("91110000SALER001A", first.getString("salertaxno_h"));
        assertEquals("91440300TEST0001X", first.getString("buyertaxno"));
        assertEquals(3, invoices.getJSONObject(1).getIntValue("taxamount_invoice"));
        assertEquals("Print B", invoices.getJSONObject(1).getString("makeoutcompname"));
        // The count label shows the number of imported invoices as text.
        assertEquals("2", ScreenRun.control(out, "lbl_invoicecount").getString("text"));
        JSONArray rows = model.getJSONArray("expenseentryentity");
        // Only row 2 is the imported one. It holds both invoices' total in one amount, 159, and
        // takes the invoice date as its happen date.
        assertEquals(3, rows.size());
        assertEquals(159, rows.getJSONObject(2).getIntValue("expenseamount"));
        assertEquals("2024-05-02 00:00:00", rows.getJSONObject(2).getString("happendate"));
    }
}
