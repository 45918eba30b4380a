/*
 * Builds a new vehicle standard with standardtype 'train' in org 200, adds two seat rows and
 * saves. It then checks that the train panel is visible and inspects the record added in
 * storeChanges.
 */
package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class TripStandardVehicleEditTest {

    /** Saving a new train standard with two seat rows stores them under the current org with their seats, seat numbers and cabin names. */
    @Test
    public void saveSumsUpTheCabins() {
        // Rows are entered as seat 22 (number 13) and then seat 21 (number 12), so cabin is
        // expected as '13,12' in row order. cabinstr holds fixed cabin texts in the same order,
        // not the store names Second and First.
        JSONObject out = ScreenRun.run(TripStandardVehicleEdit.class, "{user:{id:7}, org:200, store:{bos_org:[{id:200}],"
                + " er_seat:[{id:21,number:'12',name:'First'},{id:22,number:'13',name:'Second'}]},"
                + " bill:{entity:'er_tripstandard_vehicle', values:{id:0}, customParams:{standardtype:'train'},"
                + " controls:{reimburselevel:'BasedataEdit', seat:'BasedataEdit'}},"
                + " events:[{type:'setValue', field:'number', value:'VS100'}, {type:'createNewEntryRow', entry:'entry'},"
                + " {type:'setValue', field:'seat', value:22, row:0}, {type:'createNewEntryRow', entry:'entry'},"
                + " {type:'setValue', field:'seat', value:21, row:1}, {type:'operation', key:'save', operationType:'save'}]}");
        assertEquals(Boolean.TRUE, ScreenRun.visible(out).get("flex_train"));
        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_tripstandard_vehicle").getJSONArray("added").getJSONObject(0);
        // createorg comes from the current org 200 in the run input; no event sets it.
        assertEquals(200L, saved.getJSONObject("createorg").getLongValue("id"));
        assertEquals("train", saved.getString("standardtype"));
        assertEquals("13,12", saved.getString("cabin"));
        assertEquals("二等座,一等座", saved.getString("cabinstr"));
        assertEquals(22L, saved.getJSONArray("seats").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
        assertEquals(21L, saved.getJSONArray("seats").getJSONObject(1).getJSONObject("fbasedataid").getLongValue("id"));
        // With no persons added, includeperson is expected to hold a fixed placeholder text.
        assertEquals("未添加", saved.getString("includeperson"));
    }
}
