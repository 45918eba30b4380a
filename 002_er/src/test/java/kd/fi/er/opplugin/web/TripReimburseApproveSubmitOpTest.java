package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

/**
 * Submits four trip reimbursements in one run through the stub Runner. Batch.outcome lists each
 * refusal as "id: message" and then the ids that passed. Only bill 3 may pass and change its
 * status to B.
 */
public class TripReimburseApproveSubmitOpTest {

    /** Payees must add up to the cash amount, expense rows (monthly-settled left out) to loan clearance plus cash, and nothing be paid yet; each bill of the batch is checked, the good one submitted. */
    @Test
    public void submitChecksEachBillsPayeesAndUnpaidAmount() {
        // Bill 1's payees sum to 450, not 500. Bill 2's unpaid amount is 0, not 500. Bill 3's
        // expense rows count 500, leaving out the monthly-settled 80 (settlement type '2'), which
        // matches 500 cash with no loan clearance. Bill 4's expense rows total 400.
        JSONObject out = Runner.run(TripReimburseApproveSubmitOp.class.getName(), JSON.parseObject("{store:{er_tripreimbursebill:["
                + "{id:1, billstatus:'A', encashamount:500, notpayamount:500, accountentry:[{receiveamount:300},{receiveamount:150}]},"
                + "{id:2, billstatus:'A', encashamount:500, notpayamount:0, accountentry:[{receiveamount:500}]},"
                + "{id:3, billstatus:'A', encashamount:500, notpayamount:500, accountentry:[{receiveamount:500}], tripentry:[{entryentity:[{entryappamount:500},{entryappamount:80, settlementtype:'2'}]}]},"
                + "{id:4, billstatus:'A', encashamount:500, notpayamount:500, accountentry:[{receiveamount:500}], tripentry:[{entryentity:[{entryappamount:400}]}]}]},"
                + " operation:{entity:'er_tripreimbursebill', key:'submit', type:'submit', bills:[1,2,3,4]}}"));
        assertEquals(Arrays.asList("1: 收款金额本位币之和应等于付现金额。", "2: 未付金额必须等于付现金额。", "4: 费用明细申请金额之和应等于冲借款金额与付现金额之和。", "passed: [3]"), Batch.outcome(out));
        // Only one bill is expected to change, so the first changed entry must be bill 3.
        JSONObject changed = out.getJSONObject("storeChanges").getJSONObject("er_tripreimbursebill").getJSONArray("changed").getJSONObject(0);
        assertEquals(3, changed.getIntValue("id"));
        assertEquals("B", changed.getJSONObject("fields").getJSONObject("billstatus").getString("new"));
    }
}
