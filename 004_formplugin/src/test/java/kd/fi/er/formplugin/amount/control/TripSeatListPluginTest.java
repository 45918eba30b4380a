package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripSeatListPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * The tree shows the enabled vehicle-control categories by number, with the one asked for focused; the tree's
     * buttons are hidden and seat standards open as modal dialogs.
     */
    @Test
    public void treeOfVehicleCategoriesAndModalBills() {
        JSONObject out = ScreenRun.runFile(TripSeatListPlugin.class);
        assertEquals("[{\"id\":\"12\",\"text\":\"Air\"},{\"id\":\"11\",\"text\":\"Vehicle\"}]",
                out.getJSONObject("list").getJSONObject("tree").getJSONArray("children").toJSONString());
        assertEquals("11", ScreenRun.control(out, "treeview").getString("focused"));
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).get("flexpanel_treebtn"));
        assertEquals(2L, ScreenRun.opened(out).getJSONObject(0).getLongValue("pkId"));
        assertEquals("Modal", ScreenRun.opened(out).getJSONObject(1).getString("showType"));
    }
}
