package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimburseNewSecondViewMobPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Picking two travellers on a trip detail row counts them on the row. */
    @Test
    public void travellersAreCounted() {
        JSONObject out = ScreenRun.run(TripReimburseNewSecondViewMobPlugin.class, "{store:{bos_user:[{id:2},{id:3}], bos_org:[{id:1}]},"
                + " bill:{entity:'er_tripreimbursebill', formId:'er_tripreim_second_mob', kind:'mobile', values:{id:9,"
                + " entryentity:[{trip2travelers:[], trip2travelerscount:0}]}, parent:{entity:'er_tripreimbursebill', values:{billstatus:'A',"
                + " company:{'@ref':'bos_org',id:1}, costcompany:{'@ref':'bos_org',id:1}}}},"
                + " events:[{type:'setValue', field:'trip2travelers', value:[2,3], row:0}]}");
        JSONObject row = ScreenRun.model(out).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(2, row.getIntValue("trip2travelerscount"));
        assertEquals(2, row.getJSONArray("trip2travelers").size());
    }
}
