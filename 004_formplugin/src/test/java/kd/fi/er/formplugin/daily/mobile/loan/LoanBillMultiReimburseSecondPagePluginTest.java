/*
 * Checks that the loan bill's mobile multi-reimburser second page takes the multi-reimburser flag
 * from its parent loan bill and fills its one empty expense row's reimburser with the parent's
 * applier, user 2.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class LoanBillMultiReimburseSecondPagePluginTest {

    /** The page takes the loan's multi-reimburser flag, and its one empty row gets the loan's applier. */
    @Test
    public void singleRowDefaultsToTheApplier() {
        // The store holds user 2 so the parent's applier can resolve, while the page's own row
        // holds a bos_user reference with no id.
        JSONObject out = ScreenRun.run(LoanBillMultiReimburseSecondPagePlugin.class, "{store:{bos_user:[{id:2}]},"
                + " bill:{entity:'er_dailyloanbill', formId:'er_loanmultireim_mob', values:{expenseentryentity:[{reimburser:{'@ref':'bos_user'}}]},"
                + " parent:{entity:'er_dailyloanbill', values:{ismultireimburser:true, applier:{'@ref':'bos_user',id:2}}}}}");
        JSONObject m = ScreenRun.model(out);
        assertTrue(m.getBooleanValue("ismultireimburser"));
        assertEquals(2L, m.getJSONArray("expenseentryentity").getJSONObject(0).getJSONObject("reimburser").getLongValue("id"));
    }
}
