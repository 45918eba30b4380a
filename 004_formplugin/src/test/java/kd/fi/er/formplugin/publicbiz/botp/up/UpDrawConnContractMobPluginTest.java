package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class UpDrawConnContractMobPluginTest {

    /**
     * Opened from a contract, the picker lists the applier's approved apply bills, preselects the one the contract is
     * already linked to and hands the selection back on confirm, which first clears the contract's links.
     */
    @Test
    public void confirmHandsTheLinkedApplyBillBack() {
        JSONObject out = ScreenRun.runFile(UpDrawConnContractMobPlugin.class);
        assertEquals("[71,72]", out.getJSONObject("lists").getJSONObject("billlistap").getJSONArray("rows").toJSONString());
        JSONArray returned = out.getJSONObject("view").getJSONArray("returnData");
        assertEquals(1, returned.size());
        assertEquals(72L, returned.getJSONObject(0).getLongValue("primaryKeyValue"));
        assertEquals(1, returned.getJSONObject(0).getIntValue("rowKey"));
        assertTrue(out.getJSONObject("view").getBooleanValue("closed"));
        assertEquals("[]", out.getJSONObject("parent").getJSONArray("contractrelation").toJSONString());
    }
    /** A search by contract code narrows the two listed apply bills to the one whose code holds the text. */
    @Test
    public void searchByContractCodeNarrowsTheList() {
        JSONObject in = ScreenRun.input(UpDrawConnContractMobPlugin.class);
        in.put("events", JSON.parseArray("[{type:'mobileSearch', key:'mobilesearchap', text:'T-71'}]"));
        JSONObject out = ScreenRun.run(UpDrawConnContractMobPlugin.class, in.toJSONString());
        assertEquals("[71]", out.getJSONObject("lists").getJSONObject("billlistap").getJSONArray("rows").toJSONString());
    }
}
