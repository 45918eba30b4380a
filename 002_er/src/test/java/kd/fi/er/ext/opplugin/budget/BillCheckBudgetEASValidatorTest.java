package kd.fi.er.ext.opplugin.budget;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class BillCheckBudgetEASValidatorTest {

    /** The integration app translates each bill for the EAS budget scheme and EAS answers the facade call: both bills pass. */
    @Test
    public void billsPassTheEasBudgetCheck() throws IOException {
        JSONObject out = Runner.run(BillCheckBudgetEASValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("BillCheckBudgetEASValidator.json"), JSONObject.class));
        assertEquals("[431,432]", out.getJSONObject("operationResult").getString("successPkIds"));
    }
}
