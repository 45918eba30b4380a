package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForNewTripReimPCPluginTest {

    /** Two invoices picked in the invoice cloud become invoice rows and, unmerged, one trip expense row each. */
    @Test
    public void pickedInvoicesBecomeInvoiceAndTripExpenseRows() {
        JSONObject model = ScreenRun.model(ScreenRun.runFile(ImportInvoiceForNewTripReimPCPlugin.class));
        JSONArray invoices = model.getJSONArray("invoiceentry");
        assertEquals(2, invoices.size());
        assertEquals("0001", invoices.getJSONObject(0).getString("invoiceno"));
        assertEquals(106, invoices.getJSONObject(0).getIntValue("totalamount"));
        assertEquals("SN002", invoices.getJSONObject(1).getString("serialno"));
        JSONArray rows = model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        assertEquals(3, rows.size());
        assertEquals(106, rows.getJSONObject(1).getIntValue("orientryamount"));
        assertEquals("0001", rows.getJSONObject(1).getString("invoiceno_entry"));
        assertEquals(53, rows.getJSONObject(2).getIntValue("orientryamount"));
    }
}
