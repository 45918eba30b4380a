/*
 * Runs the mobile expense home page with one click on the loans block and checks the list form it
 * opens, with its caption and tab.
 */
package kd.fi.er.formplugin.daily.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ErMainPagePluginTest {

    /** The "loans to reimburse" block opens the mobile loan list on its "noReimburse" tab. */
    @Test
    public void loansBlockOpensTheLoanListToReimburse() {
        // The page needs only user 2 and the Html control; flex_dailylaon is the block's key as
        // the plugin uses it.
        JSONObject out = ScreenRun.run(ErMainPagePlugin.class, "{user:{id:2}, bill:{entity:'er_mainpage_mob', controls:{htmlap:'Html'}},"
                + " events:[{type:'click', key:'flex_dailylaon'}]}");
        JSONObject list = ScreenRun.opened(out).getJSONObject(0);
        // The list opens through the mobile list template, with the loan bill given as billFormId.
        assertEquals("er_dlbill_mobtemplate", list.getString("formId"));
        assertEquals("er_dailyloanbill", list.getString("billFormId"));
        assertEquals("待报销", list.getString("caption"));
        assertEquals("noReimburse", list.getJSONObject("customParams").getString("tabKey"));
    }
}
