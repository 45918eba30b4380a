package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ErFreeChoiceEditTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The org's usable bank accounts are offered; the bank row picked in the supplier's bank list goes back as that supplier's bank entry. */
    @Test
    public void pickedSupplierBankRowGoesBack() {
        JSONObject out = ScreenRun.runFile(ErFreeChoiceEdit.class);
        // the org's bank accounts are listed only when usable, normal and audited
        String filters = ScreenRun.opened(out).getJSONObject(0).getString("filters");
        assertTrue(filters, filters.contains("company = 7") && filters.contains("enable = '1'") && filters.contains("acctstatus = 'normal'")
                && filters.contains("status = 'C'"));
        assertEquals("bd_supplier", ScreenRun.opened(out).getJSONObject(1).getString("billFormId"));
        JSONObject returned = out.getJSONObject("view").getJSONObject("returnData");
        assertEquals("bd_supplier", returned.getString("entity"));
        assertEquals(52L, returned.getLongValue("id"));
        assertTrue(out.getJSONObject("view").getBooleanValue("closed"));
    }
}
