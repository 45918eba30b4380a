package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripReimburseAuditOpTest {

    /**
     * Two submitted trip reimbursements audited: the one with a trip without end date is stopped; the other is audited
     * (status E) and, shared beforehand, gets its share bill holding its trip as the row to share.
     */
    @Test
    public void auditedBillGetsItsShareBill() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("TripReimburseAuditOp.json"), JSONObject.class);
        JSONObject out = Runner.run(TripReimburseAuditOp.class.getName(), in);

        JSONObject result = out.getJSONObject("operationResult");
        assertEquals("[1]", result.getString("successPkIds"));
        assertEquals("第1行，行程信息“结束日期”不能为空。", result.getString("message"));
        JSONObject changes = out.getJSONObject("storeChanges");
        JSONObject audited = changes.getJSONObject("er_tripreimbursebill").getJSONArray("changed").getJSONObject(0);
        assertEquals(1, audited.getIntValue("id"));
        assertEquals("E", audited.getJSONObject("fields").getJSONObject("billstatus").getString("new"));
        JSONObject share = changes.getJSONObject("er_expensesharebill").getJSONArray("added").getJSONObject(0);
        assertEquals("TRB001-FT", share.getString("description"));
        JSONObject wait = share.getJSONArray("expenseentryentity_wait").getJSONObject(0);
        assertEquals(11, wait.getIntValue("sourceentryid"));
        assertEquals(800, wait.getIntValue("expenseamount_wait"));
    }

    /** The share bill's rule row takes the approved amount of the bill's rule row, not its share amount. */
    @Test
    public void shareBillRuleRowKeepsTheApprovedAmount() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("TripReimburseAuditOp.json"), JSONObject.class);
        in.getJSONObject("store").getJSONArray("er_tripreimbursebill").getJSONObject(0).put("expenseentryentity_rule",
                JSON.parseArray("[{'id':51,'shareamount_comrule':800.0,'shareappamount_comrule':700.0,'sharerate_comrule':100.0}]"));
        JSONObject out = Runner.run(TripReimburseAuditOp.class.getName(), in);

        JSONObject rule = out.getJSONObject("storeChanges").getJSONObject("er_expensesharebill").getJSONArray("added")
                .getJSONObject(0).getJSONArray("expenseentryentity_rule").getJSONObject(0);
        assertEquals(800, rule.getIntValue("shareamount_comrule"));
        assertEquals(700, rule.getIntValue("shareappamount_comrule"));
    }
}
