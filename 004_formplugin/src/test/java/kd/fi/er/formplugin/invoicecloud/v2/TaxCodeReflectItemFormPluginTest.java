/*
 * Checks, through the ScreenRun harness, that the tax-code-to-expense-item form keeps only one
 * default row in its expense item range and copies that row's item into the header expense item.
 * The test builds a bill as JSON, fires one field change and reads the resulting model back.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class TaxCodeReflectItemFormPluginTest {

    /** Starring another range row makes its item the rule's expense item and unstars the others. */
    @Test
    public void starredRowBecomesTheOnlyDefault() {
        // Row 0 (item 8) starts as the default and as the header item. Setting isdefault on row 1
        // (item 9) is the only event, so any change to the rows or the header comes from the
        // plugin's reaction to it.
        JSONObject out = ScreenRun.run(TaxCodeReflectItemFormPlugin.class, "{store:{er_expenseitemedit:[{id:8},{id:9}]},"
                + " bill:{entity:'er_rel_expense_taxcode', controls:{bill_org:'BasedataEdit', expenseitem:'BasedataEdit', entryexpenseitem:'BasedataEdit'},"
                + " values:{expenseitem:{'@ref':'er_expenseitemedit',id:8}, expitemrange:[{entryexpenseitem:{'@ref':'er_expenseitemedit',id:8}, isdefault:true},"
                + " {entryexpenseitem:{'@ref':'er_expenseitemedit',id:9}, isdefault:false}]}},"
                + " events:[{type:'setValue', field:'isdefault', value:true, row:1}]}");
        JSONObject m = ScreenRun.model(out);
        assertEquals(9L, m.getJSONObject("expenseitem").getLongValue("id"));
        JSONArray range = m.getJSONArray("expitemrange");
        // Row 0 was never touched by an event, so its flag turning false shows the plugin
        // unstarred it.
        assertEquals(false, range.getJSONObject(0).getBooleanValue("isdefault"));
        assertEquals(true, range.getJSONObject(1).getBooleanValue("isdefault"));
    }
}
