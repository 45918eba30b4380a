/*
 * Tests PublicReimBillReverseOrderOp auditing public reimbursements from a JSON resource. Each
 * linked vehicle or meal checking bill gets the reimbursement's number.
 */
package kd.fi.er.opplugin.publicbiz.bill.reverseorder;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class PublicReimBillReverseOrderOpTest {

    /** Auditing public reimbursements marks the checking bill each one is linked to as reimbursed by it. */
    @Test
    public void auditMarksEachLinkedCheckingBillReimbursed() throws IOException {
        JSONObject out = Runner.run(PublicReimBillReverseOrderOp.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("PublicReimBillReverseOrderOp.json"), JSONObject.class));
        JSONObject changes = out.getJSONObject("storeChanges");
        // The vehicle checking bill takes number PR001 and its reimburse status moves to "B".
        JSONObject vehicle = changes.getJSONObject("er_vehiclecheckingbill").getJSONArray("changed").getJSONObject(0).getJSONObject("fields");
        assertEquals("PR001", vehicle.getJSONObject("reimbursenum").getString("new"));
        assertEquals("B", vehicle.getJSONObject("reimbursestatus").getString("new"));
        // The meal checking bill is linked to the second reimbursement, PR002; only its number is
        // checked.
        JSONObject meal = changes.getJSONObject("er_mealcheckingbill").getJSONArray("changed").getJSONObject(0).getJSONObject("fields");
        assertEquals("PR002", meal.getJSONObject("reimbursenum").getString("new"));
    }
}
