package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimburseBillEditTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * "Add expense" opens the expense item chooser for the bill's form and company; the item chosen there (its id a
     * Long in the return data) becomes a new expense row of the trip, whose amount is then entered. A trip row's
     * reference to a division without stored rows loads.
     */
    @Test
    public void theChosenExpenseItemBecomesANewRow() {
        JSONObject out = ScreenRun.runFile(TripReimburseBillEdit.class);
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_chooseexpenseitem", opened.getString("formId"));
        assertEquals(7L, opened.getJSONObject("customParams").getLongValue("companyid"));
        JSONArray rows = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals(9L, rows.getJSONObject(1).getJSONObject("expenseitem").getLongValue("id"));
        assertEquals(320, rows.getJSONObject(1).getIntValue("entryappamount"));
    }
}
