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

    /** A seat standard opened from the tree list shows as a modal dialog. */
    @Test
    public void billOpensModal() {
        JSONObject out = ScreenRun.run(TripSeatListPlugin.class, "{bill:{entity:'er_tripseat'},"
                + "operations:{er_tripseat:{new:{type:'new'}}}, events:[{type:'operation', key:'new'}]}");
        assertEquals("Modal", ScreenRun.opened(out).getJSONObject(0).getString("showType"));
    }
}
