/*
 * Checks that TripVehicleStandFormPlugin removes seat rows when the bill's vehicle is changed.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripVehicleStandFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Changing the vehicle drops the rows whose seat belonged to the old vehicle and keeps the others. */
    @Test
    public void newVehicleDropsSeatRows() {
        // Vehicle 1 has two rows: one points to seat 11 with amount 7, the other has an empty seat
        // reference and amount 5. The vehicle is then set to 2.
        JSONObject out = ScreenRun.run(TripVehicleStandFormPlugin.class, "{store:{er_vehicle:[{id:1,name:'Train'},{id:2,name:'Plane'}],"
                + "er_seat:[{id:11,name:'First'}]}, bill:{entity:'er_trip_vehicle_standard', values:{vehicle:{'@ref':'er_vehicle',id:1},"
                + "entry:[{seat:{'@ref':'er_seat',id:11}, amount:7}, {seat:{'@ref':'er_seat'}, amount:5}]}},"
                + "events:[{type:'setValue', field:'vehicle', value:2}]}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("entry");
        // Only the row without a seat is left, and it is recognised by its amount of 5.
        assertEquals(1, rows.size());
        assertEquals(5, rows.getJSONObject(0).getIntValue("amount"));
    }
}
