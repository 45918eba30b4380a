/*
 * Checks which receipts the receipt list offers when it is drawn into a repayment bill whose
 * approved amount is 100.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class UpDrawCasBillListTest {

    /** Receipts already repaid and receipts above the bill's approved amount are not offered. */
    @Test
    public void leavesOutRepaidAndTooLargeReceipts() {
        // R1 already appears in a stored repayment's recentry and R3's 500 exceeds 100, which
        // leaves R2 alone.
        JSONObject out = ScreenRun.run(UpDrawCasBillList.class, "{store:{er_repaymentbill:[{id:1,recentry:[{recbillno:'R1'}]}],"
                + " cas_recbill:[{id:11,billno:'R1',localamt:10.0},{id:12,billno:'R2',localamt:20.0},{id:13,billno:'R3',localamt:500.0}]},"
                + " bill:{entity:'cas_recbill', parent:{entity:'er_repaymentbill', values:{approveamount:100.0}}}}");
        // rows holds the offered receipt ids, so [12] stands for R2.
        assertEquals("[12]", out.getJSONObject("list").getJSONArray("rows").toJSONString());
    }
}
