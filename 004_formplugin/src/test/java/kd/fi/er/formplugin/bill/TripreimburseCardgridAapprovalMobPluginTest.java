/*
 * Runs the card-grid approval mobile plugin once through ScreenRun, on an in-memory trip
 * reimbursement and one click event, then reads label texts and panel visibility back from the
 * returned JSON. The metadata cache is cleared before the test so entity types built by an earlier
 * run are not reused.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripreimburseCardgridAapprovalMobPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * The approval card sums the payment rows and invoice counts into its labels, hides the empty loan panel,
     * and the arrow opens the collapsed invoice list.
     */
    @Test
    public void cardSumsRowsAndArrowOpensInvoices() {
        // One currency with sign '¥' and precision 2, two account rows of 100.00 and 50.50, two
        // invoice rows counting 2 and 3, and empty loan, write-off and trip entries.
        JSONObject out = ScreenRun.run(TripreimburseCardgridAapprovalMobPlugin.class, "{store:{bd_currency:[{id:1,name:'CNY',sign:'¥',amtprecision:2}]},"
                + "bill:{entity:'er_tripreimbursebill', controls:{loan_totalamount_label:'Label',apply_totalamount_labe:'Label',"
                + "account_totalamount_label:'Label',amountlabelap:'Label',encashlabelap:'Label',lbl_totalamount:'Label',"
                + "clearloanentry:'CardEntry',writeoffapply:'CardEntry',accountentry:'CardEntry',invoiceentry:'CardEntry'},"
                + "values:{currency:{'@ref':'bd_currency',id:1}, amount:150.50, encashamount:0.00,"
                + "accountentry:[{receiveamount:100.00},{receiveamount:50.50}], invoiceentry:[{count:2, currtotalamount:1.00},{count:3, currtotalamount:2.00}],"
                + "clearloanentry:[], writeoffapply:[], tripentry:[]}}, events:[{type:'click', key:'vectorap'}]}");
        // 100.00 + 50.50 = 150.50, shown with the currency sign and two decimals.
        assertEquals("¥150.50", ScreenRun.control(out, "account_totalamount_label").getString("text"));
        // The invoice rows' counts add up: 2 + 3 = 5.
        assertEquals("5", ScreenRun.control(out, "lbl_invoicecount").getString("text"));
        // flexpanelap7 is expected hidden, matching the empty clearloanentry.
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).get("flexpanelap7"));
        // invoiceentry is expected visible after the vectorap click listed in events.
        assertEquals(Boolean.TRUE, ScreenRun.visible(out).get("invoiceentry"));
    }
}
