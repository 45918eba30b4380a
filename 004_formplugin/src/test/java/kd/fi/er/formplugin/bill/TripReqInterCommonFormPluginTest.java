/*
 * Checks TripReqInterCommonFormPlugin on international trip requests in two cases: the cancel-all
 * operation asking for confirmation, and the defaults and currency conversion on a new request.
 * The second test runs TripBaseBillEdit with this plugin listed after it, through NewTripData, so
 * both plugins act on one form. NewTripData also supplies the applier, cost department 210 and
 * company 200 that the assertions expect.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;
import kd.fi.er.formplugin.web.TripBaseBillEdit;

public class TripReqInterCommonFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Cancelling all trips first asks for confirmation and holds the operation back. */
    @Test
    public void cancelAllTripsAsksFirst() {
        // The stored bill's header has applier 5, org 7 in every org field, currency 1 and status
        // A.
        String head = "applier:{'@ref':'bos_user',id:5}, company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7},"
                + "org:{'@ref':'bos_org',id:7}, costdept:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, billstatus:'A'";
        // Stored request 90 has no trips, and the event fires the alltripcancel operation.
        JSONObject out = ScreenRun.run(TripReqInterCommonFormPlugin.class, "{user:{id:5,name:'u'}, store:{bos_org:[{id:7,name:'O'}],"
                + "bd_currency:[{id:1,name:'CNY'}], bos_user:[{id:5,name:'u'}], er_stdconfig:[{id:1,key:'ABTest.InternationalTravel',value:'true'}],"
                + "er_tripreqbill_inter:[{id:90, billno:'R1', " + head + ", tripentry:[]}]}, bill:{entity:'er_tripreqbill_inter', id:90,"
                + "controls:{applier:'UserEdit', travelers:'MulBasedataEdit', multitravelers:'MulBasedataEdit', mulwayto:'BasedataEdit',"
                + "expenseitem:'BasedataEdit', bizitem:'BasedataEdit', tirpdate:'DateRangeEdit', fromadm:'BasedataEdit', toadm:'BasedataEdit',"
                + "tripentry:'CardEntry', ertripcitylist:'kd.bos.ext.form.control.CustomControl'}},"
                + "events:[{type:'operation', key:'alltripcancel'}]}");
        // The confirm prompt is the only thing shown.
        assertEquals("confirm: 整单行程将全部取消，确定取消吗？\n", ScreenRun.shown(out));
        JSONObject op = out.getJSONObject("view").getJSONArray("operations").getJSONObject(0);
        // The first recorded operation is marked cancelled, so it is held back while the prompt is
        // open.
        assertEquals(Boolean.TRUE, op.get("cancelled"));
    }

    /**
     * A new international trip request, on its form after the base trip bill plug-in, gives both trips the applier's
     * cost department and company and their expense rows the base currency; an expense row changed to US dollars then
     * takes the rate of the company's rate table and its converted amount.
     */
    @Test
    public void newRequestConvertsAForeignExpense() {
        // Each trip runs from division 1 to division 2 over 2026-12-01 to 12-03 and has one
        // expense row stored in currency 2. The string is closed with each row's original amount,
        // 100.0 or 80.0.
        String trip = "{from:{'@ref':'bd_admindivision',id:1}, to:{'@ref':'bd_admindivision',id:2}, startdate:'2026-12-01', enddate:'2026-12-03',"
                + " entryentity:[{entrycurrency:{'@ref':'bd_currency',id:2}, orientryamount:";
        // The rate tree quotes currency 2 against 1 at 7.1, valid from 2026 to 2027, and trip type
        // 11 is international. The events focus trip 1, then its first expense row, then set that
        // row's currency to 2.
        JSONObject out = NewTripData.run(TripBaseBillEdit.class, "bd_admindivision:[{id:1,name:'Beijing'},{id:2,name:'Tokyo'}],"
                + "er_triptype:[{id:11,name:'Abroad',isinternational:true}], er_standard_type:[{id:61,number:'DomesticTravel'},"
                + "{id:62,number:'InternationalTravel'}], bd_exrate_tree:[{id:1,exctable:{'@ref':'bd_exratetable',id:1},"
                + "orgcur:{'@ref':'bd_currency',id:2},cur:{'@ref':'bd_currency',id:1},excval:7.1,effectdate:'2026-01-01',expirydate:'2027-12-31',quotetype:false}]",
                "plugins:['kd.fi.er.formplugin.bill.TripReqInterCommonFormPlugin'], bill:{entity:'er_tripreqbill_inter', values:{id:0,"
                + " triptype:{'@ref':'er_triptype',id:11}, tripentry:[" + trip + "100.0}]}, " + trip + "80.0}]}]},"
                + " controls:{tripentry:'CardEntry', entryentity:'EntryGrid', travelers:'MulBasedataEdit',"
                + " multitravelers:'MulBasedataEdit'}}, events:[{type:'rowClick', key:'tripentry', row:1},"
                + " {type:'rowClick', key:'entryentity', row:0}, {type:'setValue', field:'entrycurrency', value:2, row:0, parentRow:1}]");
        JSONObject model = ScreenRun.model(out);
        // The international trip type picks the InternationalTravel business item, 62, rather than
        // DomesticTravel, 61.
        assertEquals(62L, model.getJSONObject("bizitem").getLongValue("id"));
        JSONArray trips = model.getJSONArray("tripentry");
        // The cost department 210 is checked on trip 0 and the cost company 200 on trip 1.
        assertEquals(210L, trips.getJSONObject(0).getJSONObject("entrycostdept").getLongValue("id"));
        assertEquals(200L, trips.getJSONObject(1).getJSONObject("entrycostcompany").getLongValue("id"));
        // Trip 0's row, which the events never touch, ends up in base currency 1 even though it
        // was stored as 2.
        assertEquals(1L, trips.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).getJSONObject("entrycurrency").getLongValue("id"));
        JSONObject row = trips.getJSONObject(1).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(2L, row.getJSONObject("entrycurrency").getLongValue("id"));
        // This is the table's rate of 7.1, compared without trailing zeros so that its scale does
        // not matter.
        assertEquals("7.1", row.getBigDecimal("exchangerate").stripTrailingZeros().toPlainString());
        // The original amount of 80.0 times 7.1 gives 568.00.
        assertEquals("568.00", row.getBigDecimal("entryamount").setScale(2).toPlainString());
    }
}
