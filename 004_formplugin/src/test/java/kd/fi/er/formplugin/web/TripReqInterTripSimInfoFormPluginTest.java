/*
 * Drives the quick trip entry form of an international trip request through NewTripData and reads
 * the form model and the data handed back on OK. The parent request holds legs built by leg(),
 * which writes one trip row as JSON text with from and to division ids and start and end dates.
 * STORE supplies the admin divisions and the country that the legs and the header refer to.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;

public class TripReqInterTripSimInfoFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * The quick entry of a new international trip request takes its cost company, country and two trips as a departure
     * row and two arrival rows; a later end date of the last leg recounts its days, and OK hands the legs back.
     */
    @Test
    public void legsOfTheRequestAreHandedBack() {
        // Legs 1→2 (Jan 10–12) and 2→3 (Jan 12–15); row 2 of the form is the second arrival row.
        // Its end date is moved to Jan 16 before OK, and the test expects 4 days for the Jan 12–16
        // span.
        JSONObject out = NewTripData.run(TripReqInterTripSimInfoFormPlugin.class, STORE, "bill:{entity:'er_tripsiminfo', values:{id:0},"
                + " controls:{mulwayto:'BasedataEdit'}, parent:{entity:'er_tripreqbill_inter', values:{id:0, costcompany:{'@ref':'bos_org',id:200},"
                + " bdcountry:{'@ref':'bd_country',id:81}, tripentry:[" + leg(1, 2, "2027-01-10", "2027-01-12") + ","
                + leg(2, 3, "2027-01-12", "2027-01-15") + "]}}}, events:[{type:'setValue', field:'enddate', value:'2027-01-16', row:2},"
                + " {type:'click', key:'btnok'}]");
        JSONObject model = ScreenRun.model(out);
        assertEquals(200L, model.getJSONObject("costcompany").getLongValue("id"));
        assertEquals(81L, model.getJSONObject("bdcountry").getLongValue("id"));
        // Three entries are expected back, one per form row: the departure row plus the two
        // arrival rows. They run from Beijing (1) on the first entry to Osaka (3) on the last.
        JSONArray legs = out.getJSONObject("view").getJSONArray("returnData");
        assertEquals(3, legs.size());
        assertEquals("Beijing", legs.getJSONObject(0).getJSONObject("fromadm").getString("name"));
        assertEquals("Osaka", legs.getJSONObject(2).getJSONObject("toadm").getString("name"));
        assertEquals(4, legs.getJSONObject(2).getIntValue("tripday"));
        assertEquals(Boolean.TRUE, out.getJSONObject("view").get("closed"));
    }

    /** The quick entry takes the request's trips; a leg ending before the previous one is refused on OK. */
    @Test
    public void legsOutOfOrderAreRefused() {
        // The second leg starts on May 5 but ends on May 4, before it starts, so OK must show the
        // ordering message and keep the form open.
        JSONObject out = NewTripData.run(TripReqInterTripSimInfoFormPlugin.class, STORE, "bill:{entity:'er_tripsiminfo', values:{id:0},"
                + " controls:{mulwayto:'BasedataEdit'}, parent:{entity:'er_tripreqbill_inter', values:{id:0, tripentry:["
                + leg(1, 2, "2024-05-03", "2024-05-05") + "," + leg(2, 3, "2024-05-05", "2024-05-04") + "]}}}, events:[{type:'click', key:'btnok'}]");
        // The three rows are the departure row plus one arrival row per trip; the refusal leaves
        // them in the model.
        assertEquals(3, ScreenRun.model(out).getJSONArray("tripentry").size());
        assertEquals("message: “出发时间”和“离开时间”应按顺序填写。\n", ScreenRun.shown(out));
        assertFalse(out.getJSONObject("view").getBooleanValue("closed"));
    }

    private static final String STORE = "bd_admindivision:[{id:1,name:'Beijing'},{id:2,name:'Tokyo'},{id:3,name:'Osaka'}], bd_country:[{id:81,name:'Japan'}]";

    private static String leg(int from, int to, String start, String end) {
        return "{fromadm:{'@ref':'bd_admindivision',id:" + from + "}, toadm:{'@ref':'bd_admindivision',id:" + to + "}, startdate:'" + start
                + "', enddate:'" + end + "'}";
    }
}
