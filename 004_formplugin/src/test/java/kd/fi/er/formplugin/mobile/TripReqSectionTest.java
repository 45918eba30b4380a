/*
 * Tests a new trip section opened from a trip request. It covers the defaults taken from the
 * request, the fields shown or required, the values computed after edits, and the save that closes
 * the section. Entity metadata is cleared before each run so types from other tests are rebuilt.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;

public class TripReqSectionTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * A new trip section opened from a trip request with two trips numbers its row after them, takes the applier as
     * traveller, the request's cost bearers and currency and the given city as departure, and, the request naming
     * travellers, asks for the expense item; its changed destination, dates, vehicle and amount are saved into the
     * request and the section closes.
     */
    @Test
    public void newSectionFollowsTheRequest() {
        // Prefix for admin division references; each use closes it with an id and a closing brace.
        String city = "{'@ref':'bd_admindivision',id:";
        // The request has two trips, Beijing to Shanghai and Shanghai to Beijing, with istravelers
        // true and applier 7, and the custom parameters give the city '8'. The events change the
        // destination to Guangzhou, the end date, the vehicle, expense item 51 and the amount 900,
        // then click btn_save.
        JSONObject out = NewTripData.run(TripReqSection.class, "bd_admindivision:[{id:7,name:'Beijing'},{id:8,name:'Shanghai'},"
                + "{id:9,name:'Guangzhou'}], er_expenseitemedit:[{id:51,name:'Hotel'},{id:52,name:'Taxi'}]",
                "kind:'mobilebill', bill:{entity:'er_tripreqsection', values:{id:0}, customParams:{isquerybudget:false, to:'8', enddate:'2026-12-20'},"
                + " parent:{entity:'er_tripreqbill', values:{id:0, company:{'@ref':'bos_org',id:200}, org:{'@ref':'bos_org',id:210},"
                + " currency:{'@ref':'bd_currency',id:1}, billstatus:'A', applier:{'@ref':'bos_user',id:7}, costdept:{'@ref':'bos_org',id:210},"
                + " costcompany:{'@ref':'bos_org',id:200}, istravelers:true, bizdate:'2026-12-17', tripentry:["
                + "{startdate:'2026-12-18', enddate:'2026-12-20', from:" + city + "7}, to:" + city + "8}},"
                + "{startdate:'2026-12-20', enddate:'2026-12-20', from:" + city + "8}, to:" + city + "7}}]}}},"
                + " events:[{type:'setValue', field:'to', value:9, row:0}, {type:'setValue', field:'enddate', value:'2026-12-23', row:0},"
                + " {type:'setValue', field:'vehicles', value:'2', row:0}, {type:'setValue', field:'tripexpenseitem', value:51, row:0},"
                + " {type:'setValue', field:'triporiamount', value:900.0, row:0}, {type:'click', key:'btn_save'}]");
        JSONObject row = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0);
        // Two existing trips place the new section at index 3.
        assertEquals(3, row.getIntValue("index"));
        assertEquals(7L, row.getJSONArray("travelers").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
        // The departure is Shanghai, the city given by the custom parameter to '8', not the
        // request's first origin.
        assertEquals("Shanghai", row.getJSONObject("from").getString("name"));
        assertEquals(210L, row.getJSONObject("entrycostdept").getLongValue("id"));
        assertEquals(1L, row.getJSONObject("tripcurrency").getLongValue("id"));
        // tripday 3 follows from the section's start and its changed end date.
        assertEquals(3, row.getIntValue("tripday"));
        assertEquals(900, row.getIntValue("tripamount"));
        JSONObject card = ScreenRun.control(out, "tripentry");
        assertEquals(Boolean.TRUE, card.get("tripexpenseitem[0].visible"));
        // The budget amount stays hidden because isquerybudget is false.
        assertEquals(Boolean.FALSE, card.get("budgetamount[0].visible"));
        // The expense item is required because the request has istravelers set.
        assertEquals(Boolean.TRUE, ScreenRun.control(out, "tripexpenseitem").get("mustInput"));
        // No message is shown, so the save passed its checks.
        assertEquals("", ScreenRun.shown(out));
        assertEquals(Boolean.TRUE, out.getJSONObject("view").get("closed"));
    }
}
