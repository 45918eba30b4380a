package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ErFreeChoiceEditTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** For a customer/supplier payee the supplier and customer bank lists of that payee open; the account bank tab hides. */
    @Test
    public void payeeBankListsOpenForThePayee() {
        JSONObject out = ScreenRun.run(ErFreeChoiceEdit.class, "{bill:{entity:'er_freechoice', customParams:{payeeType:'2', payeeId:8}}}");
        JSONArray opened = ScreenRun.opened(out);
        assertEquals(2, opened.size());
        assertEquals("bd_supplier", opened.getJSONObject(0).getString("billFormId"));
        assertEquals("bd_customer", opened.getJSONObject(1).getString("billFormId"));
        assertEquals("[\"internal_company.id = 8\"]", opened.getJSONObject(1).getJSONArray("filters").toJSONString());
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).get("accountbanktab"));
    }
}
