/*
 * Checks the route summary and leg count that TripReqInterAapprovalMobPlugin shows on a trip
 * request's mobile card.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReqInterAapprovalMobPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The trip card sums up the route, writing a city shared by two legs once. */
    @Test
    public void routeSummaryJoinsTheLegs() {
        // There are two legs, A to B and B to C, which share city B.
        JSONObject out = ScreenRun.run(TripReqInterAapprovalMobPlugin.class, "{store:{bd_admindivision:[{id:1,name:'A'},{id:2,name:'B'},{id:3,name:'C'}]},"
                + "bill:{entity:'er_tripreqbill', values:{tripentry:[{from:{'@ref':'bd_admindivision',id:1},to:{'@ref':'bd_admindivision',id:2}},"
                + "{from:{'@ref':'bd_admindivision',id:2},to:{'@ref':'bd_admindivision',id:3}}]}}}");
        // B is written once between em dashes, giving A—B—C rather than A—B—B—C.
        assertEquals("A—B—C", ScreenRun.control(out, "tripoverviewvalue").getString("text"));
        // The slide control gets one row per trip leg, here 2.
        assertEquals(2, ScreenRun.control(out, "kingdeefitripslide").getJSONObject("data").getIntValue("rowcount"));
    }
}
