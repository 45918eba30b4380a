/*
 * Checks that TripVehicleListPlugin shows a vehicle standard opened by the list's modify operation
 * as a modal dialog.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripVehicleListPluginTest {

    /** A vehicle standard opened from the list opens as a modal dialog. */
    @Test
    public void billOpensModal() {
        // One stored standard, id 7, is selected in the list, and modify is fired on it, so the
        // view opens a form for it.
        JSONObject in = JSON.parseObject("{store:{er_tripvehicle:[{id:7}]},"
                + "bill:{entity:'er_tripvehicle', selected:[7]},"
                + "operations:{er_tripvehicle:{modify:{type:'modify'}}},"
                + "events:[{type:'operation', key:'modify'}]}");
        JSONObject out = Runner.run(TripVehicleListPlugin.class.getName(), in);
        JSONObject opened = out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(0);
        // The whole output is the failure message, so it shows what was opened instead.
        assertEquals(out.toJSONString(), "Modal", opened.getString("showType"));
    }
}
