/*
 * Checks the batch edit form for order bills. The form offers the order entity's fields as '_edit'
 * editors in a combo, leaving out the audit field, and shows only the chosen editor. On OK it
 * returns the business field name, the typed value and the related statement entity, then closes.
 */
package kd.fi.er.formplugin.trip.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class BatchEditNewPluginTest {

    /**
     * Clearing EntityMetadataCache before each test keeps entity types built by other tests from
     * carrying over into this one.
     */
    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * The batch edit form offers the order bill's fields as "_edit" editors; picking one shows its editor, and OK
     * hands the typed value back to the order list under the business field's name.
     */
    @Test
    public void pickedFieldValueGoesBackToTheList() {
        // combofield starts empty. Picking description_edit brings up that editor, the next event
        // types into it, and OK returns the value.
        JSONObject out = ScreenRun.run(BatchEditNewPlugin.class, "{store:{er_planebill:[{id:1, description:'old',"
                + " reason:'r', billstatus:'A'}]},"
                + "bill:{entity:'er_batchedit', values:{combofield:''}, customParams:{entityId:'er_planebill'},"
                + "controls:{contentpanel:'kd.bos.form.container.Container', combofield:'kd.bos.form.field.ComboEdit'}},"
                + "events:[{type:'setValue', field:'combofield', value:'description_edit'},"
                + "{type:'setValue', field:'description_edit', value:'new text'},"
                + "{type:'click', key:'btnok'}]}");
        JSONObject visible = ScreenRun.visible(out);
        // reason_edit is offered in the combo but stays hidden because it was not picked.
        assertEquals(Boolean.FALSE, visible.get("reason_edit"));
        assertEquals(Boolean.TRUE, visible.get("description_edit"));
        // the audit field billstatus is not offered
        com.alibaba.fastjson.JSONArray items = ScreenRun.control(out, "combofield").getJSONArray("comboItems");
        assertTrue(items.contains("reason_edit") && items.contains("description_edit"));
        assertFalse(items.contains("billstatus_edit"));
        JSONObject back = out.getJSONObject("view").getJSONObject("returnData");
        // The '_edit' suffix is dropped, so description_edit comes back as key description.
        assertEquals("description", back.getString("key"));
        assertEquals("new text", back.getString("value"));
        // Opened for er_planebill, the form names er_planecheckingbill as the related entity.
        assertEquals("er_planecheckingbill", back.getString("relatedEntityId"));
        assertEquals(Boolean.TRUE, out.getJSONObject("view").get("closed"));
    }
}
