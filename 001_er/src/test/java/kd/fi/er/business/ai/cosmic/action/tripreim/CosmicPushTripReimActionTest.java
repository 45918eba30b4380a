package kd.fi.er.business.ai.cosmic.action.tripreim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.stub.runner.Runner;

public class CosmicPushTripReimActionTest {

    @After
    public void tearDown() {
        ConvertServiceHelper.clear();
    }

    @Test
    public void failedPushesAreReportedPerRequest() {
        // No conversion rule from trip request to trip reimbursement is set up, so every request fails to push.
        JSONObject out = Runner.run(CosmicPushTripReimAction.class.getName(), JSON.parseObject(
                "{store:{er_tripreqbill:[{id:97,billno:'SQ-97'},{id:98,billno:'SQ-98'}]}, params:{billids:'97,98'}}"));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        assertEquals("SQ-97: 没有可用的转换规则。SQ-98: 没有可用的转换规则。", out.getJSONObject("returned").getString("errorMsg"));
        assertEquals("fail,reqid is null", Runner.run(CosmicPushTripReimAction.class.getName(), JSON.parseObject("{params:{}}"))
                .getJSONObject("returned").getString("errorMsg"));
    }
}
