/*
 * Opens a daily reimbursement bill of company 7 under the tips plugin, with one enabled tip record
 * whose single entry targets that bill type and is shown by default. It then checks the simple
 * label's text and which tip controls are visible.
 */
package kd.fi.er.formplugin.web.tips;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ReimburseTipsPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The company's one-line tip for the bill type shows in the simple label, without expand/collapse. */
    @Test
    public void oneLineTipShowsInTheSimpleLabel() {
        // The tip record is created by org 7, the same org as the bill's company, so it applies to
        // the opened bill.
        JSONObject out = ScreenRun.run(ReimburseTipsPlugin.class, "{store:{bos_org:[{id:7,name:'O'}], er_reimbursetips:[{id:1, enable:true,"
                + "createorg:{'@ref':'bos_org',id:7}, ctrlstrategy:'5', modifytime:'2024-01-01',"
                + "tipsinfoentry:[{billtype:'er_dailyreimbursebill', multtipscontent:'Keep receipts', isdefaultshow:true}]}]},"
                + "bill:{entity:'er_dailyreimbursebill', values:{company:{'@ref':'bos_org',id:7}, billstatus:'C'},"
                + "controls:{lbl_reimbursetips_simple:'Label'}}}");
        assertEquals("Keep receipts", ScreenRun.control(out, "lbl_reimbursetips_simple").getString("text"));
        assertEquals(Boolean.TRUE, ScreenRun.visible(out).get("lbl_reimbursetips_simple"));
        // The expand/collapse label must be reported as hidden (FALSE), not merely left absent.
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).get("lbl_showreimburtips"));
    }
}
