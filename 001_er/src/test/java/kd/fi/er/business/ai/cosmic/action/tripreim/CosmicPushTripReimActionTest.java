/*
 * Runs the push action through the stub runner on its JSON resource and checks what it returned.
 * The returned map carries successIds and billIds as comma-separated strings and reimBillInfos as
 * a JSON string, so the test splits or parses them before comparing. Each bill's reimBillno equals
 * its entry in billIds, which ties the numbering to the save.
 */
package kd.fi.er.business.ai.cosmic.action.tripreim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class CosmicPushTripReimActionTest {

    @Test
    public void pushesEachRequestIntoATripReimbursement() throws Exception {
        // Two trip requests pushed through the input's conversion rule; the saved, numbered bills open in the card form.
        JSONObject out = Runner.run(CosmicPushTripReimAction.class.getName(),
                JSON.parseObject(getClass().getResourceAsStream("/runs/CosmicPushTripReimAction.json"), JSONObject.class));
        // The error text is the assertion message, so a failing run shows its cause.
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        JSONObject returned = out.getJSONObject("returned");
        assertEquals("97,98", returned.getString("successIds"));
        // reimBillInfos is a JSON string inside returned, so it is parsed a second time.
        JSONArray infos = JSON.parseArray(returned.getString("reimBillInfos"));
        assertEquals(2, infos.size());
        // each saved reimbursement was numbered on its save
        assertEquals(returned.getString("billIds").split(",")[0], infos.getJSONObject(0).getString("reimBillno"));
        JSONObject second = infos.getJSONObject(1);
        assertEquals(returned.getString("billIds").split(",")[1], second.getString("reimBillno"));
        // The mobile card URL carries the second saved bill's id as pkId.
        assertEquals("#/form/er_tripreimbursebill_mob?pkId=" + returned.getString("billIds").split(",")[1], second.getString("reimUrl"));
        assertEquals("SQ-98", second.getJSONArray("reqLink").getJSONObject(0).getString("reqBillno"));
        assertEquals(1, second.getJSONArray("reqLink").size());
        JSONArray trips = second.getJSONArray("tripentry");
        // The first trip row spans two days and the second one day; sumAmount is a string
        // formatted to two decimals.
        assertEquals(2, trips.getJSONObject(0).getLongValue("days"));
        assertEquals(1, trips.getJSONObject(1).getLongValue("days"));
        assertEquals("北京市", trips.getJSONObject(1).getString("from"));
        assertEquals("0.00", trips.getJSONObject(1).getString("sumAmount"));
    }
}
