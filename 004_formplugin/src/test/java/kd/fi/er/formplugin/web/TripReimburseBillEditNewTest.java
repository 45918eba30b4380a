package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimburseBillEditNewTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * A new grid trip reimbursement opened with nothing from its opener takes user 7's defaults before its listeners
     * are registered: one trip in company 200's base currency with a detail row for each default trip item, each with
     * the applier as traveller; the first row's dates then give its days, and the project picker offers company
     * 200's projects only.
     */
    @Test
    public void newBillStartsWithTheDefaultTripItems() {
        JSONObject out = NewTripData.run(TripReimburseBillEditNew.class, "er_tripexpenseitem:[{id:51,name:'Hotel',enable:true,isdefault:true,"
                + "attribute:'5'},{id:52,name:'Taxi',enable:true,isdefault:true,attribute:'3'}],"
                + "bd_project:[{id:91,name:'North',createorg:{'@ref':'bos_org',id:200}},{id:92,name:'South',createorg:{'@ref':'bos_org',id:300}}]",
                "bill:{entity:'er_tripreimbursebill', values:{id:0}},"
                + " events:[{type:'setValue', field:'trip2startdate', value:'2026-12-01', row:0, parentRow:0},"
                + " {type:'setValue', field:'trip2enddate', value:'2026-12-04', row:0, parentRow:0}, {type:'f7', field:'headproject'}]");
        JSONObject model = ScreenRun.model(out);
        assertEquals(200L, model.getJSONObject("company").getLongValue("id"));
        JSONObject trip = model.getJSONArray("tripentry").getJSONObject(0);
        assertEquals(1L, trip.getJSONObject("tripcurrency").getLongValue("id"));
        JSONArray rows = trip.getJSONArray("entryentity");
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(7L, rows.getJSONObject(i).getJSONArray("trip2travelers").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
            assertEquals(1L, rows.getJSONObject(i).getJSONObject("entrycurrency").getLongValue("id"));
        }
        assertEquals(3, rows.getJSONObject(0).getIntValue("daycount"));
        assertEquals("1", model.getString("billkind"));
        assertEquals("[\"id in (91)\"]", out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(0).getJSONArray("filters").toJSONString());
    }

    /**
     * Travellers bound to the request (company 200's parameter on): the traveller picker of a detail row offers only
     * the written-off request's traveller 8, within the department range.
     */
    @Test
    public void travellerPickerKeepsTheRequestTravellersUnderTheRangeFilter() {
        JSONObject out = NewTripData.run(TripReimburseBillEditNew.class, "er_tripreimbursebill:[{id:90,billno:'R1',billstatus:'A',"
                + "company:{'@ref':'bos_org',id:200},org:{'@ref':'bos_org',id:210},applier:{'@ref':'bos_user',id:7},currency:{'@ref':'bd_currency',id:1},"
                + "writeoffapply:[{applytravelers:[{fbasedataid:{'@ref':'bos_user',id:8}}]}],tripentry:[{entryentity:[{trip2travelers:[]}]}]}]",
                "appParams:[{app:'10MYBGBYHXDU', org:200, values:{travelersrelationtripreq:'1'}}],"
                + " bill:{entity:'er_tripreimbursebill', id:90}, events:[{type:'f7', field:'trip2travelers', row:0}]");
        JSONArray filters = out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(0).getJSONArray("filters");
        assertEquals("[\"(entryentity.dpt.id=? and enable = true)\",\"id in (8)\"]", filters.toJSONString());
    }
}
