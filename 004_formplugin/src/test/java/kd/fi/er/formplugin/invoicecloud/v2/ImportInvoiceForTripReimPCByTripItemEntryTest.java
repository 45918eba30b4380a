package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForTripReimPCByTripItemEntryTest {

    /** Two invoices imported for the selected trip expense row become invoice rows (count, seller, buyer, amount without tax) and fill that row with their total. */
    @Test
    public void invoicesImportedForTheSelectedRowFillIt() {
        JSONObject model = ScreenRun.model(ScreenRun.runFile(ImportInvoiceForTripReimPCByTripItemEntry.class));
        assertEquals(2, model.getJSONArray("invoiceentry").size());
        JSONObject invoice = model.getJSONArray("invoiceentry").getJSONObject(1);
        assertEquals("0002", invoice.getString("invoiceno"));
        assertEquals(1, invoice.getIntValue("count"));
        assertEquals("Taxi B", invoice.getString("makeoutcompname"));
        assertEquals("91440300TEST0001X", invoice.getString("buyertaxno"));
        assertEquals(50, invoice.getIntValue("invoicenotaxamount"));
        assertEquals(1, model.getJSONArray("invoiceentry").getJSONObject(0).getIntValue("count"));
        JSONArray rows = model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        assertEquals("INV-OLD", rows.getJSONObject(0).getString("invoiceno_entry"));
        assertEquals(159, rows.getJSONObject(1).getIntValue("orientryamount"));
        assertEquals("0002,0001", rows.getJSONObject(1).getString("invoiceno_entry"));
    }
}
