package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripStandardVehicleEditTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Saving an air standard writes the seat numbers and cabin names of the rows that have a seat. */
    @Test
    public void saveSumsUpTheCabins() {
        JSONObject out = ScreenRun.run(TripStandardVehicleEdit.class, "{store:{er_seat:[{id:11,number:'20'},{id:12,number:'40'}]},"
                + "bill:{entity:'er_tripstandard_vehicle', customParams:{standardtype:'air'}, values:{standardtype:'air',"
                + "entry:[{seat:{'@ref':'er_seat',id:11}},{seat:{'@ref':'er_seat',id:12}},{seat:{'@ref':'er_seat'}}]}},"
                + "events:[{type:'operation', key:'save'}]}");
        JSONObject model = ScreenRun.model(out);
        assertEquals("20,40", model.getString("cabin"));
        assertEquals("商务舱,高端经济舱", model.getString("cabinstr"));
        assertEquals(Boolean.TRUE, ScreenRun.visible(out).get("flex_plane"));
    }
}
