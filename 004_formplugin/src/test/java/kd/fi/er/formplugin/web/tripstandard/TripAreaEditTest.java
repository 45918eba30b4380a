package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripAreaEditTest {

    /** The city picker of an area offers only cities not yet used by this area or by other areas of the same org. */
    @Test
    public void cityPickerLeavesOutCitiesAlreadyUsed() {
        JSONObject in = JSON.parseObject("{store:{er_triparea:["
                + "{id:1, createorg:{'@ref':'bos_org', id:100}, entryentity:[{city:{'@ref':'bd_admindivision', id:501}}]},"
                + "{id:2, createorg:{'@ref':'bos_org', id:100}, entryentity:[{city:{'@ref':'bd_admindivision', id:502}}]},"
                + "{id:3, createorg:{'@ref':'bos_org', id:200}, entryentity:[{city:{'@ref':'bd_admindivision', id:503}}]}],"
                + "bos_org:[{id:100},{id:200}], bd_admindivision:[{id:501},{id:502},{id:503}]},"
                + "bill:{entity:'er_triparea', id:2, controls:{city:'BasedataEdit', cityf7:'BasedataEdit', countrys:'BasedataEdit'}},"
                + "events:[{type:'f7', field:'city', row:0}]}");
        JSONObject out = Runner.run(TripAreaEdit.class.getName(), in);
        String filters = out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(0).getString("filters");
        assertTrue(filters, filters.contains("iscity = '1'"));
        assertTrue(filters, filters.contains("501") && filters.contains("502"));
        assertEquals(filters, -1, filters.indexOf("503"));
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
}
