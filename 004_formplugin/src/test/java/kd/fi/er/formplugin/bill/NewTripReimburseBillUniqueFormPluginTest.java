/*
 * Checks NewTripReimburseBillUniqueFormPlugin on trip reimbursement bills in four cases. These are
 * copying a picked departure division into the trip's city and card summary, giving each trip's
 * default expense row that trip's travellers, choosing cost centers in cost mode 1, and limiting
 * the traveller picker to a written-off request's travellers. Two tests run inline input against a
 * stored bill or a new card-grid bill. The others start from the plugin's input file through
 * ScreenRun.runFile or ScreenRun.input and change its store or app parameters.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class NewTripReimburseBillUniqueFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The departure city picked from the divisions is mirrored into the trip's city and its card summary. */
    @Test
    public void departureDivisionIsMirroredToTheCity() {
        String head = "applier:{'@ref':'bos_user',id:5}, company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7},"
                + "org:{'@ref':'bos_org',id:7}, costdept:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, billstatus:'A'";
        // This is an empty division reference, so from, fromadm, to and toadm all start unset.
        String city = "{'@ref':'bd_admindivision'}";
        // The er_stdconfig entry turns on the international travel switch, and the event sets trip
        // 0's departure division to division 1, named A.
        JSONObject out = ScreenRun.run(NewTripReimburseBillUniqueFormPlugin.class, "{user:{id:5,name:'u'}, store:{"
                + "er_stdconfig:[{id:1,key:'ABTest.InternationalTravel',value:'true'}], bos_org:[{id:7,name:'O'}], bd_currency:[{id:1,name:'CNY'}],"
                + "bos_user:[{id:5,name:'u'}], bd_admindivision:[{id:1,name:'A'}], er_tripreimbursebill:[{id:90, billno:'R1', " + head + ","
                + "tripentry:[{from:" + city + ", fromadm:" + city + ", to:" + city + ", toadm:" + city + ", entryentity:[]}], accountentry:[]}]},"
                + "bill:{entity:'er_tripreimbursebill', id:90, controls:{applier:'UserEdit', travelers:'MulBasedataEdit', trip2travelers:'MulBasedataEdit',"
                + "multitravelers:'MulBasedataEdit', mulwayto:'BasedataEdit', expenseitem:'BasedataEdit', bizitem:'BasedataEdit', fromadm:'BasedataEdit',"
                + "toadm:'BasedataEdit', tripentry:'CardEntry', triptype:'BasedataEdit', daterange:'DateRangeEdit'}},"
                + "events:[{type:'setValue', field:'fromadm', value:1, row:0}]}");
        JSONObject trip = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0);
        // The picked division is copied into the trip's from field.
        assertEquals(1L, trip.getJSONObject("from").getLongValue("id"));
        String summary = ScreenRun.control(out, "tripentry").getJSONObject("tripentry[0].custom").getJSONObject("tripcardpanelap").getString("flexabstract");
        // The card summary must contain the departure name followed by a dash, here A-, and the
        // full summary is the failure message.
        assertTrue(summary, summary.contains("A-"));
    }

    /** A new bill with two trips: each trip gets its default expense row, which takes that trip's travellers. */
    @Test
    public void eachTripsDefaultExpenseRowTakesItsTravellers() {
        // The file's bill has two trips, and each must end up with two expense rows, the second
        // being the default row that is checked.
        JSONArray trips = ScreenRun.model(ScreenRun.runFile(NewTripReimburseBillUniqueFormPlugin.class)).getJSONArray("tripentry");
        for (int i = 0; i < 2; i++) {
            JSONArray rows = trips.getJSONObject(i).getJSONArray("entryentity");
            assertEquals(2, rows.size());
            // Trip 0's default row expects expense item 302 and trip 1's expects 301.
            assertEquals(i == 0 ? 302L : 301L, rows.getJSONObject(1).getJSONObject("expenseitem").getLongValue("id"));
            // The traveller count expected is 1 for trip 0 and 2 for trip 1.
            assertEquals(i + 1, rows.getJSONObject(1).getIntValue("trip2travelerscount"));
        }
    }

    /** Cost mode 1: each new trip takes the cost center of its department, which belongs to the cost company and stays. */
    @Test
    public void eachNewTripKeepsTheCostCenterOfTheCostCompany() {
        JSONObject in = ScreenRun.input(NewTripReimburseBillUniqueFormPlugin.class);
        // Cost center 500 is enabled and belongs to department 210, with accounting org 200.
        in.getJSONObject("store").put("bos_costcenter", com.alibaba.fastjson.JSON.parseArray("[{id:500,name:'财务中心',"
                + "dept:{'@ref':'bos_org',id:210},accountorg:{'@ref':'bos_org',id:200},enable:'1'}]"));
        // Cost org use mode 1 is the mode under which a trip takes the cost center of its
        // department.
        in.getJSONArray("appParams").getJSONObject(0).getJSONObject("values").put("costorgusemode", "1");
        JSONArray trips = ScreenRun.model(ScreenRun.run(NewTripReimburseBillUniqueFormPlugin.class, in.toJSONString())).getJSONArray("tripentry");
        for (int i = 0; i < 2; i++) {
            // Both trips must end up with center 500.
            assertEquals(500L, trips.getJSONObject(i).getJSONObject("std_entrycostcenter").getLongValue("id"));
        }
    }

    /** Travellers bound to the request (company parameter on): the traveller F7 offers only the written-off request's travellers, within the company range. */
    @Test
    public void travellerPickerKeepsTheRequestTravellersUnderTheRangeFilter() {
        // Setting travelersrelationtripreq to 1 ties travellers to the request, and
        // multravelersrange 1 adds the company range. The written-off request names traveller 8,
        // and the F7 on travelers opens for trip row 0.
        JSONObject out = ScreenRun.run(NewTripReimburseBillUniqueFormPlugin.class, "{user:{id:7,name:'u'}, org:200, store:{"
                + "er_stdconfig:[{id:1,key:'ABTest.InternationalTravel',value:'true'}], bos_org:[{id:200,name:'C',masterid:200}],"
                + "bos_user:[{id:7,name:'u'},{id:8,name:'v'}], bd_currency:[{id:1,name:'CNY'}]},"
                + "appParams:[{app:'10MYBGBYHXDU', org:200, values:{travelersrelationtripreq:'1', multravelersrange:1}}],"
                + "bill:{entity:'er_tripreimburse_cardgrid', values:{id:0, company:{'@ref':'bos_org',id:200}, org:{'@ref':'bos_org',id:200},"
                + "currency:{'@ref':'bd_currency',id:1}, writeoffapply:[{applytravelers:[{fbasedataid:{'@ref':'bos_user',id:8}}]}], tripentry:[{travelers:[]}]},"
                + "controls:{travelers:'MulBasedataEdit', trip2travelers:'MulBasedataEdit', tripentry:'CardEntry'}},"
                + "events:[{type:'f7', field:'travelers', row:0}]}");
        JSONArray filters = out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(0).getJSONArray("filters");
        // Only user 8, from the written-off request, is offered.
        assertTrue(filters.toJSONString(), filters.contains("id in (8)"));
        // The range filter keeps enabled users whose department's master id is company 200, and it
        // applies together with the request filter.
        assertTrue(filters.toJSONString(), filters.contains("(entryentity.dpt.masterid in (200) and enable = true)"));
    }
}
