/*
 * Checks that copying from the public reimbursement list is refused with a tip in two cases: the
 * selected bill's related business is not biztype_other, or the selected bill is no longer stored.
 * Both cases mark the copy operation as cancelled.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class PublicReimListPluginTest {

    /** Copying a reimbursement whose related business is not "other" is refused. */
    @Test
    public void copyIsRefusedUnlessBusinessIsOther() {
        // Only bill 5, whose detailtype is biztype_applybill, is selected; bill 6, with
        // biztype_other, is stored just as a contrast.
        JSONObject out = ScreenRun.run(PublicReimListPlugin.class, "{store:{er_publicreimbursebill:[{id:5,billno:'P1',detailtype:'biztype_applybill'},"
                + "{id:6,billno:'P2',detailtype:'biztype_other'}]}, bill:{entity:'er_publicreimbursebill', selected:[5]},"
                + " events:[{type:'operation', key:'copy', operationType:'copy'}]}");
        assertEquals("tipNotification: 所选报销单的关联业务不为其他，不允许复制。\n", ScreenRun.shown(out));
        // The first recorded operation must be cancelled, not merely warned about.
        assertEquals(Boolean.TRUE, out.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getBoolean("cancelled"));
    }

    /** Copying a reimbursement that is no longer stored is refused with a tip. */
    @Test
    public void copyOfAMissingBillIsRefused() {
        // Bill 5 is selected but only bill 6 is stored, so looking up the selection finds nothing.
        JSONObject out = ScreenRun.run(PublicReimListPlugin.class, "{store:{er_publicreimbursebill:[{id:6,billno:'P2',detailtype:'biztype_other'}]},"
                + " bill:{entity:'er_publicreimbursebill', selected:[5]}, events:[{type:'operation', key:'copy', operationType:'copy'}]}");
        assertEquals("tipNotification: 该单据数据发生异常。\n", ScreenRun.shown(out));
        assertEquals(Boolean.TRUE, out.getJSONObject("view").getJSONArray("operations").getJSONObject(0).getBoolean("cancelled"));
    }
}
