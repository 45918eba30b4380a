/*
 * Runs InvokeCloseUpStreamBillOP through the stub Runner on the JSON input loaded from the
 * classpath beside this class. It then compares the store changes recorded for er_dailyapplybill
 * as one exact string.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class InvokeCloseUpStreamBillOPTest {

    /** Auditing reimbursements releases the budget of their closed source application only. */
    @Test
    public void aClosedSourceReleasesItsBudget() throws IOException {
        JSONObject out = Runner.run(InvokeCloseUpStreamBillOP.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("InvokeCloseUpStreamBillOP.json"), JSONObject.class));
        assertEquals("{\"changed\":[{\"id\":1,\"fields\":{\"billstatus\":{\"old\":\"I\",\"new\":\"A\"}}}]}",
                out.getJSONObject("storeChanges").getString("er_dailyapplybill"));
    }
}
