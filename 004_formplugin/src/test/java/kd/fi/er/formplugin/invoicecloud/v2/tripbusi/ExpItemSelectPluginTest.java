package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ExpItemSelectPluginTest {

    /** Saving a merge with fewer than two rows ticked is refused with a tip; nothing is returned. */
    @Test
    public void mergeNeedsTwoRows() {
        JSONObject out = ScreenRun.run(ExpItemSelectPlugin.class, "{bill:{entity:'er_expitemselect', parent:{entity:'er_tripreimbursebill'}},"
                + " events:[{type:'itemClick', key:'toolbarap', item:'bar_save'}]}");
        assertEquals("tipNotification: 请勾选2行或2行以上合并。\n", ScreenRun.shown(out));
        assertFalse(out.getJSONObject("view").getBooleanValue("closed"));
    }
}
