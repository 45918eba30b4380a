/*
 * Checks that TripStandardAddPlugin keeps the day steps of a trip standard joined up when an end
 * day is edited.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripStandardAddPluginTest {

    /**
     * Clears cached entity metadata so each test builds its types from its own input.
     */
    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Moving a step's end day moves the next step's start day with it. */
    @Test
    public void nextStepStartsWhereThisOneEnds() {
        // There are two steps, 0–3 and 3–9. Setting row 0's end day to 5 should move row 1's start
        // from 3 to 5.
        JSONObject out = ScreenRun.run(TripStandardAddPlugin.class, "{bill:{entity:'er_trip_standard',"
                + "values:{entryentity:[{startday:0,endday:3},{startday:3,endday:9}]}},"
                + "events:[{type:'setValue', field:'endday', value:5, row:0}]}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("entryentity");
        assertEquals(5, rows.getJSONObject(1).getIntValue("startday"));
        // The next step's own end day stays at 9, so only its start follows.
        assertEquals(9, rows.getJSONObject(1).getIntValue("endday"));
    }
}
