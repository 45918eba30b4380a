package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimburseNewSecondViewMobPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * A new trip detail page, opened from a trip reimbursement, starts its row in the bill's currency with the chosen
     * item's tax rate and the applier as traveller; two travellers picked are counted, the dates give the days and the
     * amount its tax, and saving hands the new row's index back to the bill and closes.
     */
    @Test
    public void newDetailIsSavedIntoTheBill() {
        JSONObject out = NewTripData.run(TripReimburseNewSecondViewMobPlugin.class, "bd_admindivision:[{id:7,name:'Beijing'},"
                + "{id:8,name:'Shanghai'}], er_tripexpenseitem:[{id:51,name:'Hotel',taxrate:6.0},{id:52,name:'Taxi'}], er_expenseitemedit:[{id:61,name:'Trip'}]",
                "kind:'mobile', bill:{entity:'er_tripreim_second_mob', formId:'er_tripreim_second_mob', customParams:{index:-1, tripexpenseitem:51},"
                + " values:{id:0}, parent:{entity:'er_tripreimbursebill', values:{id:0, billstatus:'A',"
                + " applier:{'@ref':'bos_user',id:7}, company:{'@ref':'bos_org',id:200}, org:{'@ref':'bos_org',id:210}, costcompany:{'@ref':'bos_org',id:200},"
                + " costdept:{'@ref':'bos_org',id:210}, currency:{'@ref':'bd_currency',id:1}, headexpenseitem:{'@ref':'er_expenseitemedit',id:61},"
                + " bizdate:'2026-12-17', tripentry:[{entryentity:[{expenseitem:{'@ref':'er_tripexpenseitem',id:52}, orientryamount:300.0, exchangerate:1.0}]}]}}},"
                + " events:[{type:'setValue', field:'trip2travelers', value:[7,8], row:0}, {type:'setValue', field:'trip2startdate', value:'2026-12-01', row:0},"
                + " {type:'setValue', field:'trip2enddate', value:'2026-12-03', row:0}, {type:'setValue', field:'trip2to', value:8, row:0},"
                + " {type:'setValue', field:'orientryamount', value:530.0, row:0}, {type:'click', key:'bar_save'}]");
        JSONObject row = ScreenRun.model(out).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(1L, row.getJSONObject("entrycurrency").getLongValue("id"));
        assertEquals(61L, row.getJSONObject("travelexpenseitem").getLongValue("id"));
        assertEquals(210L, row.getJSONObject("travelcostdept").getLongValue("id"));
        assertEquals(2, row.getIntValue("trip2travelerscount"));
        assertEquals(2, row.getIntValue("daycount"));
        assertEquals(6, row.getIntValue("taxrate"));
        assertEquals(30, row.getIntValue("taxamount"));
        assertEquals(1, out.getJSONObject("view").getJSONObject("returnData").getIntValue("index"));
        assertEquals(Boolean.TRUE, out.getJSONObject("view").get("closed"));
    }
}
