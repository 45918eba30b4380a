/*
 * Checks the filter ErRelExpenseFundFlowPlugin puts on the expense item picker.
 */
package kd.fi.er.formplugin.base;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ErRelExpenseFundFlowPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** With a creating organisation the expense item picker lists enabled items only. */
    @Test
    public void pickerListsEnabledItems() {
        // Organisation 7 is set as the creating organisation before the expense item F7 opens,
        // because the tested case needs one to be set.
        JSONObject out = ScreenRun.run(ErRelExpenseFundFlowPlugin.class, "{store:{bos_org:[{id:7,name:'O'}]},"
                + "bill:{entity:'er_relexpensefundflow', values:{createorg:{'@ref':'bos_org',id:7}}},"
                + "events:[{type:'f7', field:'expenseitem'}]}");
        // The filter only has to be among the opened picker's filters, so other filters may stand
        // beside it.
        assertTrue(ScreenRun.opened(out).getJSONObject(0).getJSONArray("filters").contains("enable = true"));
    }
}
