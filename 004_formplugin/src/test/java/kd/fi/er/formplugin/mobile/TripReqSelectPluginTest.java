/*
 * Checks the trip request picker end to end. ScreenRun.run gets the plugin class and a JSON
 * scenario whose customParams hand in two requests, followed by a row click and an OK click. The
 * test then reads the listed entry rows and the view's returnData and closed flag from the output.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class TripReqSelectPluginTest {

    /** The trip requests handed in are listed; OK returns the id of the request on the current row and closes. */
    @Test
    public void okReturnsTheChosenRequest() {
        // The row index is zero-based, so row 1 selects the second request, id 5002, which is the
        // value OK must return.
        JSONObject out = ScreenRun.run(TripReqSelectPlugin.class, "{kind:'mobile', bill:{entity:'er_tripreq_sel', customParams:{bills:["
                + "{id:5001, billno:'TR-001', description:'Beijing'}, {id:5002, billno:'TR-002', description:'Shanghai'}]}},"
                + " events:[{type:'rowClick', key:'entryentity', row:1, rows:[1]}, {type:'click', key:'btnok'}]}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("entryentity");
        assertEquals(2, rows.size());
        // The first row's billno and description are joined with a space, so one assertion covers
        // both columns of TR-001.
        assertEquals("TR-001 Beijing", rows.getJSONObject(0).getString("billno") + " " + rows.getJSONObject(0).getString("description"));
        assertEquals(5002L, out.getJSONObject("view").getLongValue("returnData"));
        assertEquals(Boolean.TRUE, out.getJSONObject("view").getBoolean("closed"));
    }
}
