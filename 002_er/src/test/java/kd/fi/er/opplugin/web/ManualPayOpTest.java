/*
 * Runs ManualPayOp through the stub Runner on a JSON run file. It then checks three outputs: the
 * operation result, the store changes to the paid bill, and the messages queued to the message
 * centre.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ManualPayOpTest {

    /** The bill with cash to pay is paid in full and its applier told through the message centre; the other is refused. */
    @Test
    public void manualPayPaysTheBillAndTellsTheApplier() {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        JSONObject out = Runner.runFile(ManualPayOp.class.getName(), Paths.get("src/test/resources/runs/ManualPayOp.json"));
        // A missing error entry means the run finished; on failure the whole output is printed.
        assertNull(out.toJSONString(), out.get("error"));
        JSONObject result = out.getJSONObject("operationResult");
        // Only bill 1 passes; the first message is the refusal of the other bill, which has no
        // cash to pay.
        assertEquals("[1]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("付现金额大于0才能手动付款。", result.getJSONArray("messages").getJSONObject(0).getString("message"));
        JSONObject paid = out.getJSONObject("storeChanges").getJSONObject("er_dailyreimbursebill").getJSONArray("changed").getJSONObject(0);
        // The paid amount becomes 500, and the first payee row's status field becomes G.
        assertEquals(500, paid.getJSONObject("fields").getJSONObject("payedamount").getIntValue("new"));
        assertEquals("G", paid.getJSONObject("fields").getJSONObject("accountentry").getJSONArray("new").getJSONObject(0).getString("billstatusfield"));
        JSONObject message = out.getJSONArray("messageCentre").getJSONObject(0);
        assertEquals("[1001]", message.getJSONArray("userIds").toJSONString());
        assertEquals("er_cas_pay", message.getString("tplScene"));
        // Exactly one message is sent: to user 1001, with scene er_cas_pay.
        assertEquals(1, out.getJSONArray("messageCentre").size());
    }
}
