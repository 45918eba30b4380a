/*
 * Checks the trip expense item chooser. It lists only enabled items, and a row click returns the
 * clicked item's id and VAT flag to the parent form, then closes.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ChooseExpenseItemTest {

    /** The enabled trip expense items are listed; clicking one returns its id and its own VAT flag to the parent and closes. */
    @Test
    public void rowClickReturnsTheItemAndItsVatFlag() {
        // Items 11 and 12 are enabled and 13 is not, so row 1 is the second listed row, item 12,
        // with isvactax true.
        JSONObject out = ScreenRun.run(ChooseExpenseItem.class, "{store:{er_tripexpenseitem:["
                + "{id:11, number:'T01', enable:true, isvactax:false}, {id:12, number:'T02', enable:true, isvactax:true},"
                + " {id:13, number:'T03', enable:false, isvactax:true}]},"
                + "bill:{entity:'er_chooseexpenseitem', customParams:{formid:'er_tripreimbursebill', companyid:1},"
                + "controls:{entryentity:'EntryGrid'}},"
                + "events:[{type:'rowClick', key:'entryentity', row:1}]}");
        // Two rows are listed, item 13 being left out as disabled.
        assertEquals(2, ScreenRun.model(out).getJSONArray("entryentity").size());
        JSONObject returned = out.getJSONObject("view").getJSONObject("returnData");
        assertEquals(12L, returned.getLongValue("tripexpenseId"));
        // The flag comes from the clicked item itself; item 11's would be false.
        assertEquals(Boolean.TRUE, returned.getBoolean("isvactax"));
        assertTrue(out.getJSONObject("view").getBooleanValue("closed"));
    }
}
