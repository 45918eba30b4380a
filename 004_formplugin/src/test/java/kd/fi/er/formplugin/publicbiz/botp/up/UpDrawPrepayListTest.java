package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class UpDrawPrepayListTest {

    /**
     * Drawn from a public reimbursement, the list offers the payment applications of the same payer (any record of its
     * master) and the same withholding-tax bearing whose rows are not yet written off.
     */
    @Test
    public void offersTheSamePayersApplicationsNotWrittenOff() {
        JSONObject out = ScreenRun.runFile(UpDrawPrepayList.class);
        assertEquals("er_prepaybill", out.getJSONObject("view").getJSONObject("pageCache").getString("bindEntityId"));
        assertEquals("[2]", out.getJSONObject("list").getJSONArray("rows").toJSONString());
    }
}
