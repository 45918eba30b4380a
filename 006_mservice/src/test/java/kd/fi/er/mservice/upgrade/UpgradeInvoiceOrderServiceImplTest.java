/*
 * Checks that the invoice-order upgrade trims the server text of order 1, dated 2023, to "CTRIP"
 * and leaves order 2, dated 2021, as " DIDI " with its spaces. The input is inline JSON, and
 * results are read back from MemoryStore by entity name and long id.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.datastore.MemoryStore;

public class UpgradeInvoiceOrderServiceImplTest {

    @Test
    public void serverOfInvoiceOrdersSince2022IsTrimmed() {
        JSONObject out = UpgradeRun.run(UpgradeInvoiceOrderServiceImpl.class, "{'er_invoiceorderbill':["
                + "{'id':1,'server':' CTRIP  ','invoicedate':'2023-05-01'},{'id':2,'server':' DIDI ','invoicedate':'2021-05-01'}]}");
        assertNull(out.toJSONString(), out.get("error"));
        assertEquals("CTRIP", MemoryStore.get("er_invoiceorderbill", 1L).getString("server"));
        assertEquals(" DIDI ", MemoryStore.get("er_invoiceorderbill", 2L).getString("server"));
    }
}
