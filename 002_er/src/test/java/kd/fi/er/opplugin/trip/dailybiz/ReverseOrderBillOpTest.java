/*
 * Runs the reverse order bill operation from a stored run file and checks what it publishes on the
 * order write-back topic. It expects one message for the audited reimbursement bills, carrying
 * both bill ids, the operation key, the entity name and the reimbursement and audit flags.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ReverseOrderBillOpTest {

    /** Auditing two reimbursements publishes one message for the write-back of their orders. */
    @Test
    public void auditPublishesTheAuditedBillsForOrderWriteBack() {
        JSONObject out = Runner.runFile(ReverseOrderBillOp.class.getName(), Paths.get("src/test/resources/runs/ReverseOrderBillOp.json"));
        // The whole output is the failure text, so a runner error shows in full.
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray published = out.getJSONObject("published").getJSONArray("fi/fi.er.tripsync.tripReimburseBill.reverse.orderbill");
        // Both audited bills travel in one message rather than one message per bill.
        assertEquals(1, published.size());
        JSONObject msg = published.getJSONObject(0);
        assertEquals(Boolean.TRUE, msg.get("isReimburse"));
        assertEquals(Boolean.TRUE, msg.get("isAudit"));
        assertEquals("audit", msg.get("operateKey"));
        assertEquals("er_tripreimbursebill", msg.get("entityName"));
        assertEquals("[1,2]", msg.getJSONArray("billIds").toJSONString());
    }
}
