/*
 * Tests TripBaseBillEdit on the trip request form. The first test clicks "add trip" on a stored
 * bill and checks the modal that opens. The second opens a new bill through NewTripData and checks
 * its defaults. The third runs CosmicCreateTripReqBillAction against a scenario that attaches this
 * plug-in to the er_tripreqbill form, then inspects the added record and the action's returned
 * bill id.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.business.ai.cosmic.action.tripreq.CosmicCreateTripReqBillAction;
import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;

public class TripBaseBillEditTest {

    /**
     * Clears the cached entity metadata before each test, so each scenario starts from fresh
     * types.
     */
    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** "Add trip" opens the trip editor for a new, editable trip row and waits for it to close. */
    @Test
    public void addTripOpensTheTripEditor() {
        // All org references on the header are org 7, and the bill currency is id 1.
        String head = "applier:{'@ref':'bos_user',id:5}, company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7},"
                + "org:{'@ref':'bos_org',id:7}, costdept:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, billstatus:'A'";
        // Stored trip request 90 has no trip rows and its flags are false; the only event is a
        // click on addtriplabel1.
        JSONObject out = ScreenRun.run(TripBaseBillEdit.class, "{user:{id:5,name:'u'}, store:{bos_org:[{id:7,name:'O'}],"
                + "bd_currency:[{id:1,name:'CNY'}], bos_user:[{id:5,name:'u'}], er_tripreqbill:[{id:90, billno:'T1', " + head + ","
                + "applierpositionstr:'Clerk', tel:'1', istravelers:false, ismulwayto:false, isquerybudget:false, tripentry:[],"
                + "accountentry:[{accountcurrency:{'@ref':'bd_currency',id:1}}]}]},"
                + "bill:{entity:'er_tripreqbill', id:90, controls:{applierV:'Label',orgV:'Label',telV:'Label',applierpositionstrV:'Label',"
                + "costdeptV:'Label',costcompanyV:'Label',companyV:'Label'}}, events:[{type:'click', key:'addtriplabel1'}]}");
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_tripentryedit", opened.getString("formId"));
        assertEquals("Modal", opened.getString("showType"));
        // A row index of -1 marks a new trip row rather than an existing one.
        assertEquals(-1, opened.getJSONObject("customParams").getIntValue("tripEntryRowIndex"));
        assertEquals(Boolean.TRUE, opened.getJSONObject("customParams").get("isEnable"));
        // The close callback id equals the form id, which is what lets the plug-in match the
        // editor's return when it closes.
        assertEquals("er_tripentryedit", opened.getString("closeCallBack"));
    }

    /** A new trip request opens with its applier's department, company, cost bearers, phone and base currency. */
    @Test
    public void newTripRequestTakesTheApplierDefaults() {
        // The extra store text is empty, and the bill is new (id 0), so every default here comes
        // from NewTripData's base data.
        JSONObject model = ScreenRun.model(NewTripData.run(TripBaseBillEdit.class, "", "bill:{entity:'er_tripreqbill', values:{id:0}}"));
        assertEquals(7L, model.getJSONObject("applier").getLongValue("id"));
        // org and costdept both default to department 210, and company and costcompany both
        // default to company 200.
        assertEquals(210L, model.getJSONObject("org").getLongValue("id"));
        assertEquals(210L, model.getJSONObject("costdept").getLongValue("id"));
        assertEquals(200L, model.getJSONObject("company").getLongValue("id"));
        assertEquals(200L, model.getJSONObject("costcompany").getLongValue("id"));
        // The currency is checked by its number, "CNY", rather than by its id.
        assertEquals("CNY", model.getJSONObject("currency").getString("number"));
        assertEquals("137", model.getString("tel"));
        assertEquals("A", model.getString("billstatus"));
        // The bill's one payment row also takes currency 1.
        assertEquals(1L, model.getJSONArray("accountentry").getJSONObject(0).getJSONObject("accountcurrency").getLongValue("id"));
    }

    /**
     * The AI assistant's new trip request, made on the trip request form with this plug-in on it, is saved with the
     * applier's defaults and one row per trip, each with its own cost department and the applier as traveller.
     */
    @Test
    public void aiTripRequestIsSavedWithTheApplierDefaults() {
        // Adds three enabled city divisions named A, B and C, so the trips' from and to names can
        // resolve. The forms map puts TripBaseBillEdit on er_tripreqbill so the action's bill runs
        // through it.
        JSONObject in = JSON.parseObject(NewTripData.input("bd_admindivision:[{id:1,name:'A',enable:'1',iscity:'1'},"
                + "{id:2,name:'B',enable:'1',iscity:'1'},{id:3,name:'C',enable:'1',iscity:'1'}]",
                "forms:{er_tripreqbill:['kd.fi.er.formplugin.web.TripBaseBillEdit']}, action:'createTripReq', params:{gaiChatSessionId:'c1'}"));
        // Trip rows refer to places by division name and to cost departments by the codes D210 and
        // D310. The object is serialized to a string.
        String bill = JSON.parseObject("{description:'visit', tripentry:[{from:'A',to:'B',startdate:'2026-06-03',enddate:'2026-06-05',"
                + "entrycostdept:'D210'},{from:'B',to:'C',startdate:'2026-06-05',enddate:'2026-06-08',entrycostdept:'D310'}]}").toJSONString();
        // billInfo is a JSON string of a list whose element is itself a JSON string, so it is
        // encoded twice.
        in.getJSONObject("params").put("billInfo", JSON.toJSONString(Collections.singletonList(bill)));
        JSONObject out = ScreenRun.run(CosmicCreateTripReqBillAction.class, in.toJSONString());
        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("added").getJSONObject(0);
        assertEquals(7L, saved.getJSONObject("applier").getLongValue("id"));
        assertEquals(200L, saved.getJSONObject("company").getLongValue("id"));
        assertEquals(1L, saved.getJSONObject("currency").getLongValue("id"));
        JSONArray rows = saved.getJSONArray("tripentry");
        assertEquals(2, rows.size());
        // The codes D210 and D310 resolve to departments 210 and 310.
        assertEquals(210L, rows.getJSONObject(0).getJSONObject("entrycostdept").getLongValue("id"));
        assertEquals(310L, rows.getJSONObject(1).getJSONObject("entrycostdept").getLongValue("id"));
        // The second row's start and end are three days apart, which gives a tripday of 3.
        assertEquals(3L, rows.getJSONObject(1).getLongValue("tripday"));
        assertEquals(7L, rows.getJSONObject(1).getJSONArray("travelers").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
        // The id returned by the action must be the saved record's id; both are compared as
        // strings.
        assertEquals(saved.getString("id"), out.getJSONObject("returned").getString("billId"));
    }
}
