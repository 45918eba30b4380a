package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimburseBillEditNewTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Moving a trip's end date recounts its days. */
    @Test
    public void endDateRecountsTripDays() {
        JSONObject out = ScreenRun.run(TripReimburseBillEditNew.class, "{user:{id:5,name:'u'}, store:{bos_org:[{id:7,name:'O'}],"
                + "bd_currency:[{id:1,name:'CNY'}], bos_user:[{id:5,name:'u'}]}, bill:{entity:'er_tripreimbursebill', values:{"
                + "applier:{'@ref':'bos_user',id:5}, company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7},"
                + "org:{'@ref':'bos_org',id:7}, costdept:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, billstatus:'A',"
                + "tripentry:[{trip2startdate:'2024-01-01', trip2enddate:'2024-01-01', daycount:0, entryentity:[]}]}},"
                + "events:[{type:'setValue', field:'trip2enddate', value:'2024-01-03', row:0}]}");
        assertEquals(2, ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0).getIntValue("daycount"));
    }
}
