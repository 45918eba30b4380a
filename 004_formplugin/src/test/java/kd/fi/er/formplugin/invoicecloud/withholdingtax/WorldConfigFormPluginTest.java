/*
 * Checks how the world configuration form reacts when withholding tax is switched off. The
 * dependent fields take default values, one is disabled and one is hidden.
 */
package kd.fi.er.formplugin.invoicecloud.withholdingtax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class WorldConfigFormPluginTest {

    /** Turning withholding tax off puts its dependent settings back to their defaults and locks them. */
    @Test
    public void switchingOffResetsTheDependentSettings() {
        // Every dependent field starts at a value other than its expected default. Each assertion
        // therefore shows a change caused by switching withholdingtax from '1' to '0'.
        JSONObject out = ScreenRun.run(WorldConfigFormPlugin.class,
                "{store:{er_stdconfig:[{key:'worldconfig.test',value:'true'}]}, bill:{entity:'er_worldconfig', values:"
                        + "{withholdingtax:'1',calwithholdingtax:'1',checkwithholdingtax:'0',withholdingtaxdetail:'1',calwithholdingtaxtype:'2'}},"
                        + "events:[{type:'setValue',field:'withholdingtax',value:'0'}]}");
        JSONObject m = ScreenRun.model(out);
        assertEquals("2", m.getString("checkwithholdingtax"));
        assertEquals("0", m.getString("calwithholdingtax"));
        assertEquals("0", m.getString("withholdingtaxdetail"));
        assertEquals("1", m.getString("calwithholdingtaxtype"));
        // Disabled state is read from view.enable, and hidden state from ScreenRun.visible.
        assertFalse(out.getJSONObject("view").getJSONObject("enable").getBooleanValue("calwithholdingtax"));
        assertFalse(ScreenRun.visible(out).getBooleanValue("calwithholdingtaxtype"));
    }
}
