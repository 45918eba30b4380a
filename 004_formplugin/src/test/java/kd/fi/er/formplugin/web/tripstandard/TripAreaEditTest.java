package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.formplugin.ScreenRun;

public class TripAreaEditTest {

    /**
     * Cities picked in the area's city box become city rows; adding a row empties the box and opens the city picker
     * without the cities used by the org's areas; the saved area lists its cities and its peak season.
     */
    @Test
    public void pickedCitiesBecomeRowsAndTheAreaSaves() {
        JSONObject out = ScreenRun.runFile(TripAreaEdit.class);
        JSONObject model = ScreenRun.model(out);
        assertEquals("Shanghai、Shenzhen、Guangzhou", model.getString("citystr"));
        JSONArray rows = model.getJSONArray("entryentity");
        assertEquals(3, rows.size());
        assertEquals(504, rows.getJSONObject(2).getJSONObject("city").getIntValue("id"));
        assertEquals(0, model.getJSONArray("cityf7").size());
        assertEquals("[\"(iscity = '1' and id not in (501,502,503,504))\"]",
                ScreenRun.opened(out).getJSONObject(1).getString("filters"));
        assertEquals("9", model.getJSONArray("dateentry").getJSONObject(0).getString("endmonth"));
        assertEquals(true, out.getJSONObject("operationResult").getBooleanValue("success"));
    }

    /** An end month set before the start month clears the period's end, even when the end day is past that month's last. */
    @Test
    public void anEndMonthBeforeTheStartClearsTheEnd() {
        JSONObject out = Runner.run(TripAreaEdit.class.getName(), JSON.parseObject("{store:{bos_org:[{id:100}], er_triparea:[{id:2,"
                + " createorg:{'@ref':'bos_org', id:100}, dateentry:[{startmonth:'3', startday:'31', endmonth:'3', endday:'31'},"
                + " {startmonth:'7', startday:'1', endmonth:'8', endday:'31'}]}]},"
                + " bill:{entity:'er_triparea', id:2, controls:{city:'BasedataEdit', cityf7:'BasedataEdit', countrys:'BasedataEdit'}},"
                + " events:[{type:'setValue', field:'endmonth', value:'6', row:1}]}"));
        assertNull(out.getString("error"), out.get("error"));
        JSONObject first = out.getJSONObject("model").getJSONArray("dateentry").getJSONObject(0);
        JSONObject second = out.getJSONObject("model").getJSONArray("dateentry").getJSONObject(1);
        assertEquals("3-31 3-31", first.getString("startmonth") + "-" + first.getString("startday") + " " + first.getString("endmonth") + "-"
                + first.getString("endday"));
        assertEquals("7", second.getString("startmonth"));
        assertNull(second.get("endmonth"));
    }

    /**
     * A new international area opened from the org takes it as its create org; its two picked cities become rows that the
     * city picker leaves out, a new peak-season row starts on day 1, and the saved area lists both cities.
     */
    @Test
    public void aNewAreaSavesUnderTheCurrentOrg() {
        JSONObject out = ScreenRun.run(TripAreaEdit.class, "{user:{id:7}, org:200, store:{bos_org:[{id:200},{id:300}],"
                + " bd_admindivision:[{id:501,name:'Beijing',iscity:'1'},{id:503,name:'Shenzhen',iscity:'1'},{id:504,name:'Guangzhou',iscity:'1'}]},"
                + " bill:{entity:'er_triparea', values:{id:0}, customParams:{newinternational:'true'},"
                + " controls:{city:'BasedataEdit', cityf7:'BasedataEdit', countrys:'BasedataEdit', advcontoolbarap:'Toolbar'}},"
                + " events:[{type:'setValue', field:'cityf7', value:[503,504]}, {type:'createNewEntryRow', entry:'dateentry'},"
                + " {type:'setValue', field:'startmonth', value:'6', row:0}, {type:'setValue', field:'endmonth', value:'8', row:0},"
                + " {type:'f7', field:'city', row:0}, {type:'operation', key:'save', operationType:'save'}]}");
        assertEquals("[\"(iscity = '1' and id not in (503,504))\"]", ScreenRun.opened(out).getJSONObject(0).getString("filters"));
        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_triparea").getJSONArray("added").getJSONObject(0);
        assertEquals(200L, saved.getJSONObject("createorg").getLongValue("id"));
        assertEquals(true, saved.getBooleanValue("isinternational"));
        assertEquals("Shenzhen、Guangzhou", saved.getString("citystr"));
        assertEquals(2, saved.getJSONArray("entryentity").size());
        JSONObject season = saved.getJSONArray("dateentry").getJSONObject(0);
        assertEquals("6-1 8-31", season.getString("startmonth") + "-" + season.getString("startday") + " " + season.getString("endmonth") + "-"
                + season.getString("endday"));
    }

    /** An end month set before the start month leaves the period's end day empty too, not the month's last day. */
    @Test
    public void anEndMonthBeforeTheStartLeavesNoEndDay() {
        JSONObject out = Runner.run(TripAreaEdit.class.getName(), JSON.parseObject("{store:{bos_org:[{id:100}], er_triparea:[{id:2,"
                + " createorg:{'@ref':'bos_org', id:100}, dateentry:[{startmonth:'7', startday:'1', endmonth:'8', endday:'31'}]}]},"
                + " bill:{entity:'er_triparea', id:2, controls:{city:'BasedataEdit', cityf7:'BasedataEdit', countrys:'BasedataEdit'}},"
                + " events:[{type:'setValue', field:'endmonth', value:'5', row:0}]}"));
        assertNull(out.getString("error"), out.get("error"));
        JSONObject row = out.getJSONObject("model").getJSONArray("dateentry").getJSONObject(0);
        assertNull(row.get("endmonth"));
        assertNull(row.get("endday"));
    }
}
