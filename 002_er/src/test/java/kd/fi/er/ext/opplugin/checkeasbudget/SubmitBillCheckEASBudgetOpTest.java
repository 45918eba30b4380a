package kd.fi.er.ext.opplugin.checkeasbudget;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class SubmitBillCheckEASBudgetOpTest {

    /** With a link to EAS, submitting checks each bill's EAS budget through the integration app: both pass. */
    @Test
    public void submitChecksTheEasBudget() throws IOException {
        JSONObject out = Runner.run(SubmitBillCheckEASBudgetOp.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("SubmitBillCheckEASBudgetOp.json"), JSONObject.class));
        assertEquals("[11,12]", out.getJSONObject("operationResult").getString("successPkIds"));
    }
}
