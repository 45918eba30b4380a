/*
 * Drives the fee-standard submit operation through the stub runner on one fixture, changing a copy
 * of it in each test. The cases are: a plain over-limit refusal; a limit of one use a month; and
 * summary control under the "3" control-type parameter, where an overrun only warns and marks the
 * bill. The helpers load the fixture, set the batch, fail on any runner error, and find a stored
 * bill by id for editing before the run.
 */
package kd.fi.er.opplugin.amount.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * Fee-standard control on the daily reimbursement's submit: company 10 controls fee standards, the meal standard 61
 * allows 500 a row. Bill 151 asks 680, bill 152 asks 320; bill 150 (BX150) of the same applier and item was submitted
 * in the same month.
 */
public class FeeStandControlOpTest {

    /**
     * Parses the resource again on each call, so an edit in one test never leaks into another.
     */
    private JSONObject input() throws java.io.IOException {
        return JSON.<JSONObject>parseObject(getClass().getResourceAsStream("FeeStandControlOp.json"), JSONObject.class);
    }

    /**
     * The runner's whole output is the assertion message, so a stray error shows its full context.
     */
    private static JSONObject submit(JSONObject in, Object... bills) {
        in.getJSONObject("operation").put("bills", bills);
        JSONObject out = Runner.run(FeeStandControlOp.class.getName(), in);
        assertEquals(out.toJSONString(), null, out.get("error"));
        return out;
    }

    private static JSONObject bill(JSONObject in, long id) {
        for (Object b : in.getJSONObject("store").getJSONArray("er_dailyreimbursebill")) {
            if (((JSONObject) b).getLongValue("id") == id) {
                return (JSONObject) b;
            }
        }
        // An id missing from the store gives null, and the caller's put would then throw.
        return null;
    }

    @Test
    public void theBillOverItsStandardIsStoppedTheOtherSubmitted() throws java.io.IOException {
        JSONObject result = submit(input(), 151, 152).getJSONObject("operationResult");
        // Bill 151 asks 680 against 500 on its first row and is refused; bill 152 at 320 goes
        // through.
        assertEquals("第1行，“expenseamount”超出“controlamt”。", result.getString("message"));
        assertEquals("[152]", result.getJSONArray("successPkIds").toJSONString());
    }

    @Test
    public void aStandardLimitedToOneUseAMonthCountsTheBillsOfThatMonth() throws java.io.IOException {
        JSONObject in = input();
        // With ctlnumber set to 1, the standard may be used once in a month.
        in.getJSONObject("store").getJSONArray("er_standard").getJSONObject(0).put("ctlnumber", 1);
        // bill 151 falls in June, outside the month of bill 152
        bill(in, 151).put("bizdate", "2024-06-03");
        // Only 152 is submitted, and BX150 already counts as the one use in its month, so 152 is
        // refused with BX150 named.
        JSONObject result = submit(in, 152).getJSONObject("operationResult");
        assertEquals("第[1]行已超费用控制次数，已使用单据：[BX150]", result.getString("message"));
    }

    @Test
    public void underWarningControlASummaryOverrunPassesAndMarksTheBillOverStandard() throws java.io.IOException {
        JSONObject in = input();
        in.getJSONObject("store").getJSONArray("er_standard").getJSONObject(0).put("summarycontrol", true);
        // With summary control on and this parameter at "3", the 680 overrun passes with a
        // Warning-level message instead of a refusal.
        in.getJSONArray("appParams").getJSONObject(0).getJSONObject("values").put("feestandardcontroltype", "3");
        JSONObject out = submit(in, 151, 152);
        assertEquals("[151,152]", out.getJSONObject("operationResult").getJSONArray("successPkIds").toJSONString());
        assertEquals("Warning", out.getJSONObject("operationResult").getJSONArray("messages").getJSONObject(0).getString("level"));
        JSONObject fields = out.getJSONObject("storeChanges").getJSONObject("er_dailyreimbursebill").getJSONArray("changed")
                .getJSONObject(0).getJSONObject("fields");
        // The first changed record, bill 151, gets stdover set to true.
        assertEquals(true, fields.getJSONObject("stdover").getBoolean("new"));
        // bill 152 of the same batch stays within its standard and is not marked
        assertEquals(null, out.getJSONObject("storeChanges").getJSONObject("er_dailyreimbursebill").getJSONArray("changed")
                .getJSONObject(1).getJSONObject("fields").get("stdover"));
    }
}
