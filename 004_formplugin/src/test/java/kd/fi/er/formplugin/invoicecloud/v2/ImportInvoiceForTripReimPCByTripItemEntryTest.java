package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForTripReimPCByTripItemEntryTest {

    /** Two invoices imported for the selected trip expense row become invoice rows and fill that row with their total. */
    @Test
    public void invoicesImportedForTheSelectedRowFillIt() {
        JSONObject model = ScreenRun.model(ScreenRun.runFile(ImportInvoiceForTripReimPCByTripItemEntry.class));
        assertEquals(2, model.getJSONArray("invoiceentry").size());
        assertEquals("0002", model.getJSONArray("invoiceentry").getJSONObject(1).getString("invoiceno"));
        JSONArray rows = model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        assertEquals("INV-OLD", rows.getJSONObject(0).getString("invoiceno_entry"));
        assertEquals(159, rows.getJSONObject(1).getIntValue("orientryamount"));
        assertEquals("0002,0001", rows.getJSONObject(1).getString("invoiceno_entry"));
    }
}
