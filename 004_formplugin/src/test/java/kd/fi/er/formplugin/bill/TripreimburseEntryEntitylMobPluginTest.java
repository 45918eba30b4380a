package kd.fi.er.formplugin.bill;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.formplugin.ScreenRun;

public class TripreimburseEntryEntitylMobPluginTest {

    @Before
    public void fresh() {
        EntityMetadataCache.clear();
        MobInvoicePages.SHOWN.clear();
    }

    /**
     * The detail opened from a trip card shows the chosen expense row of the chosen trip; a click on its invoice
     * number shows on mobile the invoices linked to that row only.
     */
    @Test
    public void invoiceNumberShowsTheRowsOwnInvoices() {
        JSONObject in = ScreenRun.input(TripreimburseEntryEntitylMobPlugin.class);
        // the provider's mobile pages, as its app configures them
        in.getJSONObject("store").getJSONArray("er_invoicecloudprovider").getJSONObject(0).put("invoiceserviceentry",
                JSON.parseArray("[{servicename:'" + InvoiceServiceForMob.class.getName() + "',serviceclass:'" + MobInvoicePages.class.getName() + "'}]"));
        JSONObject out = ScreenRun.run(TripreimburseEntryEntitylMobPlugin.class, in.toJSONString());
        assertEquals("INV-C", ScreenRun.control(out, "invoicenolabel").getString("text"));
        assertEquals(9002L, ScreenRun.model(out).getLongValue("id"));
        assertEquals(Collections.singletonList(Collections.singletonList("SN-C")), MobInvoicePages.SHOWN);
    }
}
