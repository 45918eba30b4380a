/*
 * Runs the public reimbursement expense mobile plugin on one expense row with contract number C-1,
 * fires a hyperlink click on that field, and inspects the form it opened.
 */
package kd.fi.er.formplugin.bill.publicreimbursebill;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class PublicReimburseExpenseMobFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Tapping the contract number of an expense row opens, read-only, the contract found by that number. */
    @Test
    public void contractNumberOpensTheContract() {
        // The row's wbsrcbillid is 99 but the stored contract C-1 has id 41, so the billId
        // assertion shows the contract is looked up by its code, not by the source bill id.
        JSONObject out = ScreenRun.run(PublicReimburseExpenseMobFormPlugin.class, "{store:{er_contractbill:[{id:41,contractcode:'C-1'}]},"
                + "bill:{entity:'er_publicreimbursebill', kind:'mobile', customParams:{index:0}, parent:{entity:'er_publicreimbursebill',"
                + "values:{expenseentryentity:[{entrycontractno:'C-1', wbsrcbilltype:'er_contractbill', wbsrcbillid:99}]}}},"
                + "events:[{type:'hyperLinkClick', key:'expenseentryentity', field:'entrycontractno', row:0}]}");
        JSONObject params = ScreenRun.opened(out).getJSONObject(0).getJSONObject("customParams");
        // The contract is opened in its mobile form.
        assertEquals("er_contractbill_mob", params.getString("FormId"));
        assertEquals(41L, params.getLongValue("billId"));
    }
}
