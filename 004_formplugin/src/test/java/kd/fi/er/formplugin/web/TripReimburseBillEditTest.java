package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimburseBillEditTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** "Add expense" opens the expense item chooser for the bill's form and company. */
    @Test
    public void addExpenseOpensTheChooserForTheCompany() {
        String head = "applier:{'@ref':'bos_user',id:5}, company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7},"
                + "org:{'@ref':'bos_org',id:7}, costdept:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, billstatus:'A'";
        JSONObject out = ScreenRun.run(TripReimburseBillEdit.class, "{user:{id:5,name:'u'}, store:{bos_org:[{id:7,name:'O'}],"
                + "bd_currency:[{id:1,name:'CNY'}], bos_user:[{id:5,name:'u'}], er_tripreimbursebill:[{id:90, billno:'T1', " + head + ","
                + "formid:'er_tripreimbursebill', isloan:false, applierpositionstr:'Clerk', tel:'1', istravelers:false, ismulwayto:false, isquerybudget:false,"
                + "tripentry:[], accountentry:[{accountcurrency:{'@ref':'bd_currency',id:1}}]}]},"
                + "bill:{entity:'er_tripreimbursebill', id:90, controls:{applierV:'Label',orgV:'Label',telV:'Label',applierpositionstrV:'Label',"
                + "costdeptV:'Label',costcompanyV:'Label',companyV:'Label'}}, events:[{type:'click', key:'addexpense'}]}");
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_chooseexpenseitem", opened.getString("formId"));
        assertEquals(7L, opened.getJSONObject("customParams").getLongValue("companyid"));
        assertEquals("er_tripreimbursebill", opened.getJSONObject("customParams").getString("formid"));
    }
}
