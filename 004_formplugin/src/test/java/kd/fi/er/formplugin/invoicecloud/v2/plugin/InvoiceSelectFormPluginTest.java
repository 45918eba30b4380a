package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class InvoiceSelectFormPluginTest {

    /** On open, the parent's invoices not yet mapped to an expense are copied, keeping the parent's row ids. */
    @Test
    public void copiesTheParentsUnmappedInvoices() {
        JSONObject out = ScreenRun.run(InvoiceSelectFormPlugin.class, "{bill:{entity:'er_invoiceselect',"
                + " values:{invoiceentry:[{id:0, invoiceno:'', ismapexpense:false}]},"
                + " parent:{entity:'er_tripreimbursebill', values:{invoiceentry:[{id:11, invoiceno:'A', ismapexpense:true},"
                + " {id:12, invoiceno:'B', ismapexpense:false}]}}}}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("invoiceentry");
        assertEquals(1, rows.size());
        assertEquals("B", rows.getJSONObject(0).getString("invoiceno"));
        assertEquals(12L, rows.getJSONObject(0).getLongValue("id"));
    }
}
