package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReqInterTripSimInfoFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The quick entry takes the request's trips; a leg ending before the previous one is refused on OK. */
    @Test
    public void legsOutOfOrderAreRefused() {
        String t = "fromadm:{'@ref':'bd_admindivision',id:1}, toadm:{'@ref':'bd_admindivision',id:2}";
        JSONObject out = ScreenRun.run(TripReqInterTripSimInfoFormPlugin.class, "{store:{bd_admindivision:[{id:1,name:'A'},{id:2,name:'B'}]},"
                + "bill:{entity:'er_tripsiminfo', controls:{mulwayto:'BasedataEdit'}, values:{tripentry:[{fromadm:{'@ref':'bd_admindivision'},"
                + "toadm:{'@ref':'bd_admindivision'}, startdate:'2024-01-01', enddate:'2024-01-01', tripday:0}]},"
                + "parent:{entity:'er_tripreqbill', values:{tripentry:[{" + t + ", startdate:'2024-05-03', enddate:'2024-05-05'},"
                + "{" + t + ", startdate:'2024-05-05', enddate:'2024-05-04'}]}}}, events:[{type:'click', key:'btnok'}]}");
        assertEquals(3, ScreenRun.model(out).getJSONArray("tripentry").size());
        assertEquals("message: “出发时间”和“离开时间”应按顺序填写。\n", ScreenRun.shown(out));
        assertFalse(out.getJSONObject("view").getBooleanValue("closed"));
    }
}
