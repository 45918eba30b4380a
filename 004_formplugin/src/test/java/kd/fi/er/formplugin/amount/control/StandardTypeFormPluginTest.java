/*
 * Checks how StandardTypeFormPlugin sets up a new er_standardtype bill, depending on the newtrip
 * custom parameter passed by its opener. Both tests build the same input through openNew, which
 * differs only in that flag, and read the model from the stub runner's output.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class StandardTypeFormPluginTest {

    /**
     * Builds a new bill with two blank trip dimension rows, both flags false and the given newtrip
     * value passed as a string, so the plugin has rows it can fill or drop.
     */
    private static JSONObject openNew(String newtrip) {
        JSONObject in = JSON.parseObject("{bill:{entity:'er_standardtype', controls:{expenseitem:'BasedataEdit', tripexpenseitem:'BasedataEdit'}, customParams:{newtrip:'" + newtrip + "'},"
                + "values:{ispreset:false, istrip:false, tripdimensionentity:[{tripattribute:''},{tripattribute:''}]}}}");
        return Runner.run(StandardTypeFormPlugin.class.getName(), in);
    }

    /** A new trip item is marked as trip and gets the default dimension attributes "1" and "5". */
    @Test
    public void newTripItemGetsDefaultDimensions() {
        JSONObject model = openNew("true").getJSONObject("model");
        assertEquals(Boolean.TRUE, model.getBoolean("istrip"));
        JSONArray rows = model.getJSONArray("tripdimensionentity");
        assertEquals("1", rows.getJSONObject(0).getString("tripattribute"));
        assertEquals("5", rows.getJSONObject(1).getString("tripattribute"));
    }

    /** A new item that is not a trip item loses its trip dimension rows. */
    @Test
    public void newPlainItemDropsTripDimensions() {
        JSONObject model = openNew("false").getJSONObject("model");
        JSONArray rows = model.getJSONArray("tripdimensionentity");
        // An emptied entity may come back as null or as an empty array, so both pass, and the
        // message shows what came back.
        assertTrue(String.valueOf(rows), rows == null || rows.isEmpty());
    }
}
