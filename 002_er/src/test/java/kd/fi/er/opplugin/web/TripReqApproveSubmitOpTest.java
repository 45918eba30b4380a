package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class TripReqApproveSubmitOpTest {

    /**
     * Each bill of the batch is checked; the ones that pass have their trips approved and, their company syncing trip
     * requests to YZJ, are published to the sync queue.
     */
    @Test
    public void submitApprovesAndSyncsTheBillsThatPass() throws java.io.IOException {
        JSONObject out = Runner.run(TripReqApproveSubmitOp.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripReqApproveSubmitOp.json"), JSONObject.class));
        assertEquals(Arrays.asList("1: 收款金额本位币之和应等于付现金额。", "2: 预计还款日期必须晚于申请日期。", "passed: [3,4]"), Batch.outcome(out));
        JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("changed");
        assertEquals(2, changed.size());
        JSONObject trip = changed.getJSONObject(1).getJSONObject("fields").getJSONObject("tripentry").getJSONArray("new").getJSONObject(0);
        assertEquals("E", trip.getString("tripentrystatus"));
        assertEquals(1000, trip.getIntValue("accbalanceamount"));
        assertEquals("[{\"billNo\":\"TR003\"},{\"billNo\":\"TR004\"}]",
                out.getJSONObject("published").getString("fi/fi.er.tripreqbill.audit.synctoyzj"));
    }
}
