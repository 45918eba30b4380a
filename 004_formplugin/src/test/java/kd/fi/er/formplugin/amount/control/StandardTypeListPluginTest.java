/*
 * Checks that StandardTypeListPlugin passes the newtrip flag to the bill it opens only when the
 * newtrip operation is used.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class StandardTypeListPluginTest {

    /**
     * Declares one operation of the given key with type new, fires it once, and returns the first
     * form the view opened.
     */
    private static JSONObject openedBill(String opKey) {
        JSONObject in = JSON.parseObject("{bill:{entity:'er_standardtype'},"
                + "operations:{er_standardtype:{" + opKey + ":{type:'new'}}},"
                + "events:[{type:'operation', key:'" + opKey + "'}]}");
        JSONObject out = Runner.run(StandardTypeListPlugin.class.getName(), in);
        return out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(0);
    }

    /** "New trip item" opens the new bill marked as a trip item; a plain new does not. */
    @Test
    public void newTripMarksTheOpenedBill() {
        assertEquals("true", openedBill("newtrip").getJSONObject("customParams").getString("newtrip"));
        // A plain new leaves the parameter absent rather than setting it to false.
        assertNull(openedBill("new").getJSONObject("customParams").getString("newtrip"));
    }
}
