package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ProjectOwerListPluginTest {

    /** The users picked for "change owners" replace the owners of the one selected project bill. */
    @Test
    public void pickedUsersBecomeTheSelectedBillsOwners() {
        JSONObject out = ScreenRun.runFile(ProjectOwerListPlugin.class);
        assertEquals("projectower", ScreenRun.opened(out).getJSONObject(0).getString("closeCallBack"));
        JSONObject changed = out.getJSONObject("storeChanges").getJSONObject("er_applyprojectbill").getJSONArray("changed").getJSONObject(0);
        assertEquals(5L, changed.getLongValue("id"));
        JSONArray owners = changed.getJSONObject("fields").getJSONObject("projectower").getJSONArray("new");
        assertEquals(2, owners.size());
        assertEquals(101L, owners.getJSONObject(0).getLongValue("FBASEDATAID_id"));
        assertEquals(102L, owners.getJSONObject(1).getLongValue("FBASEDATAID_id"));
    }
}
