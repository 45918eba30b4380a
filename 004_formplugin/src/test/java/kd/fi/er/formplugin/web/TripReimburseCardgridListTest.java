/*
 * Runs the card-grid trip reimbursement list plugin through the screen runner with one toolbar
 * click and two new operations, then reads the custom parameters of the two bills it opened.
 * Clearing the metadata cache before each test makes every run build entity types from its own
 * input.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimburseCardgridListTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The travel kind picked on the toolbar goes to the next bill opened, and only to that one. */
    @Test
    public void toolbarTravelKindGoesToTheNextBill() {
        // The click comes before both new operations, so only the first opened bill should carry
        // the picked travel kind; the second bill checks that the pick was not kept.
        JSONObject out = ScreenRun.run(TripReimburseCardgridList.class, "{bill:{entity:'er_tripreimburse_cardgrid'},"
                + "operations:{er_tripreimburse_cardgrid:{new:{type:'new'}}},"
                + "events:[{type:'itemClick', key:'toolbarap', item:'InternationalTravel'},"
                + "{type:'operation', key:'new'}, {type:'operation', key:'new'}]}");
        JSONArray opened = ScreenRun.opened(out);
        JSONObject first = opened.getJSONObject(0).getJSONObject("customParams");
        assertEquals("InternationalTravel", first.getString("bizitem"));
        // The flag _noloadsetting_ is expected on the same first bill, alongside the travel kind.
        assertEquals(Boolean.TRUE, first.get("_noloadsetting_"));
        assertNull(opened.getJSONObject(1).getJSONObject("customParams").get("bizitem"));
    }
}
