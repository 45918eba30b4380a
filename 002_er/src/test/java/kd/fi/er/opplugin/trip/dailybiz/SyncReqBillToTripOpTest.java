/*
 * Checks the submit plug-in that syncs bills to the trip side. For trip requests from a run file
 * it publishes one push message. For reimbursements it refuses a bill whose plane order is already
 * reimbursed by another bill.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class SyncReqBillToTripOpTest {

    /** Submitting two trip requests publishes the one that is not a trip loan for the push to the trip suppliers. */
    @Test
    public void submitPublishesTheTripRequestsForThePush() {
        JSONObject out = Runner.runFile(SyncReqBillToTripOp.class.getName(), Paths.get("src/test/resources/runs/SyncReqBillToTripOp.json"));
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray published = out.getJSONObject("published").getJSONArray("fi/fi.er.tripsync.tripReqBill.push");
        // The published array is the failure text, so an unexpected extra message shows which bill
        // it carries.
        assertEquals(published.toJSONString(), 1, published.size());
        JSONObject msg = published.getJSONObject(0);
        assertEquals(1L, msg.getLongValue("billId"));
        assertEquals("submit", msg.getString("operationType"));
        assertEquals("checkIsVip", msg.getString("approveType"));
        assertEquals("1", msg.getString("syncStatus"));
    }

    @Test
    public void submittingAReimbursementOfAnOrderReimbursedElsewhereIsRejected() {
        // Order P-1 is flagged reimbursed by TR-OTHER, so bill 1, which lists P-1, is refused
        // naming both; bill 2 lists the unreimbursed P-2 and passes.
        assertEquals(Arrays.asList("1: 订单P-1已被单据TR-OTHER报销，不能重复报销。", "passed: [2]"), Batch.run(SyncReqBillToTripOp.class,
                "{store:{er_planebill:[{id:70,ordernum:'P-1',isreimburse:true,reimbursenum:'TR-OTHER'},{id:71,ordernum:'P-2',isreimburse:false,reimbursenum:''}],"
                + "er_tripreimbursebill:[{id:1,billno:'TR-1',tripentry:[{entryentity:[{orderformid:'er_planebill',ordernum:'P-1'}]}]},"
                + "{id:2,billno:'TR-2',tripentry:[{entryentity:[{orderformid:'er_planebill',ordernum:'P-2'}]}]}]},"
                + "operation:{entity:'er_tripreimbursebill',key:'submit',type:'submit',bills:[1,2]}}"));
    }
}
