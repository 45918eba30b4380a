/*
 * Checks that a hyperlink click on an expense row's project number opens the project application
 * whose billno matches it.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ExpenseEntryHyperlinkEditTest {

    /** Clicking a row's project number opens that project application in a new tab. */
    @Test
    public void projectNumberOpensTheProjectBill() {
        // Row 1 holds P-2, which matches stored bill 32, while row 0's P-9 matches nothing;
        // opening bill 32 therefore shows the clicked row is the one used.
        JSONObject out = ScreenRun.run(ExpenseEntryHyperlinkEdit.class, "{store:{er_applyprojectbill:[{id:31,billno:'P-1'},{id:32,billno:'P-2'}]},"
                + " bill:{entity:'er_publicreimbursebill', values:{expenseentryentity:[{entryprojectno:'P-9'},{entryprojectno:'P-2'}]}},"
                + " events:[{type:'hyperLinkClick', key:'expenseentryentity', field:'entryprojectno', row:1}]}");
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_applyprojectbill", opened.getString("formId"));
        // pkId is read as a string, so id 32 is compared as "32".
        assertEquals("32", opened.getString("pkId"));
    }
}
