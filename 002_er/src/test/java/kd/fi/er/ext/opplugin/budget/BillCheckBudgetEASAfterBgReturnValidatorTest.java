package kd.fi.er.ext.opplugin.budget;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class BillCheckBudgetEASAfterBgReturnValidatorTest {

    /** EAS's over-budget flag of the after-return check lands on each bill it checked. */
    @Test
    public void theOverBudgetFlagIsCopiedAfterTheReturn() throws IOException {
        JSONObject out = Runner.run(BillCheckBudgetEASAfterBgReturnValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("BillCheckBudgetEASAfterBgReturnValidator.json"), JSONObject.class));
        assertEquals("[431,432]", out.getJSONObject("operationResult").getString("successPkIds"));
        assertEquals(true, out.getJSONArray("bills").getJSONObject(0).getBoolean("isoverbudget"));
    }
}
