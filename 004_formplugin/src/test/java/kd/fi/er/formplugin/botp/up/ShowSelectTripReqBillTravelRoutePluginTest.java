/*
 * Runs the route display plugin with two stored trip requests and checks that only the named
 * bill's trip entries land in its grid.
 */
package kd.fi.er.formplugin.botp.up;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ShowSelectTripReqBillTravelRoutePluginTest {

    /** The route grid gets one row per trip entry of the bill named by the custom parameters. */
    @Test
    public void copiesTheTripRoutesOfTheNamedBill() {
        // customParams name billno T1 with id '5' as a string; bill 6 (T2) is present to show that
        // other bills' entries are not copied.
        JSONObject out = ScreenRun.run(ShowSelectTripReqBillTravelRoutePlugin.class,
                "{store:{er_tripreqbill:[{id:5,billno:'T1',tripentry:[{triporiamount:12.5},{triporiamount:3.0}]},"
                        + "{id:6,billno:'T2',tripentry:[{triporiamount:9.0}]}]},"
                        + "bill:{entity:'er_showroute', customParams:{billno:'T1',id:'5'}}}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("entryentity");
        assertEquals(2, rows.size());
        // Rows keep the source order, 12.5 then 3.0, compared with zero tolerance.
        assertEquals(12.5, rows.getJSONObject(0).getDoubleValue("triporiamount"), 0);
        assertEquals(3.0, rows.getJSONObject(1).getDoubleValue("triporiamount"), 0);
    }
}
