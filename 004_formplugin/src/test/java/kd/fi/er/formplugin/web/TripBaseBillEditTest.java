package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripBaseBillEditTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** "Add trip" opens the trip editor for a new, editable trip row and waits for it to close. */
    @Test
    public void addTripOpensTheTripEditor() {
        String head = "applier:{'@ref':'bos_user',id:5}, company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7},"
                + "org:{'@ref':'bos_org',id:7}, costdept:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, billstatus:'A'";
        JSONObject out = ScreenRun.run(TripBaseBillEdit.class, "{user:{id:5,name:'u'}, store:{bos_org:[{id:7,name:'O'}],"
                + "bd_currency:[{id:1,name:'CNY'}], bos_user:[{id:5,name:'u'}], er_tripreqbill:[{id:90, billno:'T1', " + head + ","
                + "applierpositionstr:'Clerk', tel:'1', istravelers:false, ismulwayto:false, isquerybudget:false, tripentry:[],"
                + "accountentry:[{accountcurrency:{'@ref':'bd_currency',id:1}}]}]},"
                + "bill:{entity:'er_tripreqbill', id:90, controls:{applierV:'Label',orgV:'Label',telV:'Label',applierpositionstrV:'Label',"
                + "costdeptV:'Label',costcompanyV:'Label',companyV:'Label'}}, events:[{type:'click', key:'addtriplabel1'}]}");
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_tripentryedit", opened.getString("formId"));
        assertEquals("Modal", opened.getString("showType"));
        assertEquals(-1, opened.getJSONObject("customParams").getIntValue("tripEntryRowIndex"));
        assertEquals(Boolean.TRUE, opened.getJSONObject("customParams").get("isEnable"));
        assertEquals("er_tripentryedit", opened.getString("closeCallBack"));
    }
}
