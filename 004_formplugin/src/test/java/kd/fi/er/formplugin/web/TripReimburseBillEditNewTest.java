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
     * A new grid trip reimbursement opened for user 8 of the other company starts with one trip in that company's base
     * currency and a detail row for each default trip item, each with the applier as traveller; the first row's
     * dates then give its days.
     */
    @Test
    public void newBillStartsWithTheDefaultTripItems() {
        JSONObject out = NewTripData.run(TripReimburseBillEditNew.class, "er_tripexpenseitem:[{id:51,name:'Hotel',enable:true,isdefault:true,"
                + "attribute:'5'},{id:52,name:'Taxi',enable:true,isdefault:true,attribute:'3'}]", "bill:{entity:'er_tripreimbursebill',"
                + " values:{id:0, applier:{'@ref':'bos_user',id:8}, company:{'@ref':'bos_org',id:300}, costcompany:{'@ref':'bos_org',id:300}}},"
                + " events:[{type:'setValue', field:'trip2startdate', value:'2026-12-01', row:0, parentRow:0},"
                + " {type:'setValue', field:'trip2enddate', value:'2026-12-04', row:0, parentRow:0}]");
        JSONObject trip = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0);
        assertEquals(2L, trip.getJSONObject("tripcurrency").getLongValue("id"));
        JSONArray rows = trip.getJSONArray("entryentity");
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(8L, rows.getJSONObject(i).getJSONArray("trip2travelers").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
            assertEquals(2L, rows.getJSONObject(i).getJSONObject("entrycurrency").getLongValue("id"));
        }
        assertEquals(3, rows.getJSONObject(0).getIntValue("daycount"));
        assertEquals("1", ScreenRun.model(out).getString("billkind"));
    }
}
