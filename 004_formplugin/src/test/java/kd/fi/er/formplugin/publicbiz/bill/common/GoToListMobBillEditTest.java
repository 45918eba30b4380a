package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class GoToListMobBillEditTest {

    /** A submitted project application goes back to a refreshed mobile list on the bos_moblist template. */
    @Test
    public void submitOpensTheRefreshedMobileList() {
        JSONObject out = ScreenRun.run(GoToListMobBillEdit.class, "{bill:{entity:'er_applyprojectbill', values:{billno:'A1'},"
                + " parent:{entity:'er_applyprojectbill_moblist', kind:'mobilelist'}}, events:[{type:'operation', key:'submit'}]}");
        JSONArray opened = ScreenRun.opened(out);
        assertEquals(1, opened.size());
        assertEquals("bos_moblist", opened.getJSONObject(0).getString("formId"));
        assertEquals("er_applyprojectbill", opened.getJSONObject(0).getString("billFormId"));
        assertEquals("Y", opened.getJSONObject(0).getJSONObject("customParams").getString("need_refresh"));
    }

    /** A bill submitted without a parent list (opened on its own) still goes to the refreshed mobile list. */
    @Test
    public void submitWithoutParentListOpensTheMobileList() {
        JSONObject out = ScreenRun.run(GoToListMobBillEdit.class, "{bill:{entity:'er_applyprojectbill', values:{billno:'A1'}},"
                + " events:[{type:'operation', key:'submit'}]}");
        JSONArray opened = ScreenRun.opened(out);
        assertEquals(1, opened.size());
        assertEquals("er_applyprojectbill", opened.getJSONObject(0).getString("billFormId"));
    }
}
