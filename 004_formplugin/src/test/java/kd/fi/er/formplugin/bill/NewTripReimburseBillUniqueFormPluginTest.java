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
        String city = "{'@ref':'bd_admindivision'}";
        JSONObject out = ScreenRun.run(NewTripReimburseBillUniqueFormPlugin.class, "{user:{id:5,name:'u'}, store:{"
                + "er_stdconfig:[{id:1,key:'ABTest.InternationalTravel',value:'true'}], bos_org:[{id:7,name:'O'}], bd_currency:[{id:1,name:'CNY'}],"
                + "bos_user:[{id:5,name:'u'}], bd_admindivision:[{id:1,name:'A'}], er_tripreimbursebill:[{id:90, billno:'R1', " + head + ","
                + "tripentry:[{from:" + city + ", fromadm:" + city + ", to:" + city + ", toadm:" + city + ", entryentity:[]}], accountentry:[]}]},"
                + "bill:{entity:'er_tripreimbursebill', id:90, controls:{applier:'UserEdit', travelers:'MulBasedataEdit', trip2travelers:'MulBasedataEdit',"
                + "multitravelers:'MulBasedataEdit', mulwayto:'BasedataEdit', expenseitem:'BasedataEdit', bizitem:'BasedataEdit', fromadm:'BasedataEdit',"
                + "toadm:'BasedataEdit', tripentry:'CardEntry', triptype:'BasedataEdit', daterange:'DateRangeEdit'}},"
                + "events:[{type:'setValue', field:'fromadm', value:1, row:0}]}");
        JSONObject trip = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0);
        assertEquals(1L, trip.getJSONObject("from").getLongValue("id"));
        String summary = ScreenRun.control(out, "tripentry").getJSONObject("tripentry[0].custom").getJSONObject("tripcardpanelap").getString("flexabstract");
        assertTrue(summary, summary.contains("A-"));
    }

    /** A new bill with two trips: each trip gets its default expense row, which takes that trip's travellers. */
    @Test
    public void eachTripsDefaultExpenseRowTakesItsTravellers() {
        JSONArray trips = ScreenRun.model(ScreenRun.runFile(NewTripReimburseBillUniqueFormPlugin.class)).getJSONArray("tripentry");
        for (int i = 0; i < 2; i++) {
            JSONArray rows = trips.getJSONObject(i).getJSONArray("entryentity");
            assertEquals(2, rows.size());
            assertEquals(i == 0 ? 302L : 301L, rows.getJSONObject(1).getJSONObject("expenseitem").getLongValue("id"));
            assertEquals(i + 1, rows.getJSONObject(1).getIntValue("trip2travelerscount"));
        }
    }

    /** Cost mode 1: each new trip takes the cost center of its department, which belongs to the cost company and stays. */
    @Test
    public void eachNewTripKeepsTheCostCenterOfTheCostCompany() {
        JSONObject in = ScreenRun.input(NewTripReimburseBillUniqueFormPlugin.class);
        in.getJSONObject("store").put("bos_costcenter", com.alibaba.fastjson.JSON.parseArray("[{id:500,name:'财务中心',"
                + "dept:{'@ref':'bos_org',id:210},accountorg:{'@ref':'bos_org',id:200},enable:'1'}]"));
        in.getJSONArray("appParams").getJSONObject(0).getJSONObject("values").put("costorgusemode", "1");
        JSONArray trips = ScreenRun.model(ScreenRun.run(NewTripReimburseBillUniqueFormPlugin.class, in.toJSONString())).getJSONArray("tripentry");
        for (int i = 0; i < 2; i++) {
            assertEquals(500L, trips.getJSONObject(i).getJSONObject("std_entrycostcenter").getLongValue("id"));
        }
    }
}
