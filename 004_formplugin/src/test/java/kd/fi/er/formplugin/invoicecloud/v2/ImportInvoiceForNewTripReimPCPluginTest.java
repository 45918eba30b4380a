package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForNewTripReimPCPluginTest {

    /** The import icon opens no invoice page while the cost company has not enabled the invoice cloud. */
    @Test
    public void importIconNeedsTheInvoiceCloud() {
        JSONObject out = ScreenRun.run(ImportInvoiceForNewTripReimPCPlugin.class, "{store:{bos_org:[{id:1}]}, bill:{entity:'er_tripreimbursebill',"
                + " values:{company:{'@ref':'bos_org',id:1}, costcompany:{'@ref':'bos_org',id:1}}}, events:[{type:'click', key:'newimportinvoice'}]}");
        assertEquals("tipNotification: 当前组织未启用发票云，请先启用。\n", ScreenRun.shown(out));
        assertEquals(0, ScreenRun.opened(out).size());
    }
}
