package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ExpItemSelectPluginTest {

    /**
     * The tree lists the trip's expense rows that came with invoices; with two of them checked, saving selects them in
     * the bill's grid and hands back that they can merge.
     */
    @Test
    public void twoCheckedRowsCanMerge() {
        JSONObject out = ScreenRun.runFile(ExpItemSelectPlugin.class);
        JSONObject tree = ScreenRun.control(out, "tree_allexpense");
        assertEquals(1, tree.getIntValue("nodes"));
        assertEquals("[\"801\",\"802\"]", tree.getJSONArray("checked").toJSONString());
        assertEquals(Boolean.TRUE, out.getJSONObject("view").getJSONObject("returnData").getBoolean("canMerge"));
        assertTrue(out.getJSONObject("view").getBooleanValue("closed"));
    }
}
