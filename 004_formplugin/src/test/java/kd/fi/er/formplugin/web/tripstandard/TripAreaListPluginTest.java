/*
 * Runs the trip area list plugin with two new operations, newinternational and then new, and
 * inspects the custom parameters of the two bills they open.
 */
package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripAreaListPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** "New international area" opens the new area marked international; the next plain new is not marked. */
    @Test
    public void newInternationalMarksOnlyTheNextBill() {
        JSONObject out = ScreenRun.run(TripAreaListPlugin.class, "{bill:{entity:'er_tripareaedit'},"
                + "operations:{er_tripareaedit:{newinternational:{type:'new'}, new:{type:'new'}}},"
                + "events:[{type:'operation', key:'newinternational'}, {type:'operation', key:'new'}]}");
        // The flag is expected as the string 'true' on the first opened bill. It must be absent
        // from the second, which shows it is not carried over to the next plain new.
        JSONArray opened = ScreenRun.opened(out);
        assertEquals("true", opened.getJSONObject(0).getJSONObject("customParams").getString("newinternational"));
        assertNull(opened.getJSONObject(1).getJSONObject("customParams").get("newinternational"));
    }
}
