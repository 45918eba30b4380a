package kd.fi.er.formplugin.publicbiz.bill.applypay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ApplyPayMobEditTest {

    /** Tapping delete puts the page in delete mode: done button shown, row delete images shown, count kept. */
    @Test
    public void deleteButtonEntersDeleteMode() {
        JSONObject out = ScreenRun.run(ApplyPayMobEdit.class, "{bill:{entity:'er_applypaybill', values:{expenseentryentity:[{a:1},{a:2}]}},"
                + " events:[{type:'click', key:'applypay_expense_delete'}]}");
        JSONObject visible = ScreenRun.visible(out);
        assertEquals(Boolean.TRUE, visible.getBoolean("applypay_expense_done"));
        assertEquals(Boolean.FALSE, visible.getBoolean("applypay_expense_delete"));
        assertEquals(Boolean.TRUE, ScreenRun.control(out, "expenseentryentity").getBoolean("image_expense_delete1[1].visible"));
        assertEquals("2", ScreenRun.control(out, "label_exp_count").getString("text"));
        assertEquals("true", out.getJSONObject("view").getJSONObject("pageCache").getString("is_deleting"));
    }

    /** Tapping the reimbursement bill number when no such bill is stored opens nothing, and does not fail. */
    @Test
    public void missingReimbursementBillOpensNothing() {
        JSONObject out = ScreenRun.run(ApplyPayMobEdit.class, "{bill:{entity:'er_applypaybill', values:{publicreimbillno:'PR404'}},"
                + " events:[{type:'click', key:'flexpublicreimbillno_mob'}]}");
        assertEquals(0, ScreenRun.opened(out).size());
    }
}
