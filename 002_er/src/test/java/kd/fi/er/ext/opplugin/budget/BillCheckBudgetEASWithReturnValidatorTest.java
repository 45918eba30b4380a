package kd.fi.er.ext.opplugin.budget;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class BillCheckBudgetEASWithReturnValidatorTest {

    /** EAS's over-budget flag lands on each bill it checked. */
    @Test
    public void theOverBudgetFlagIsCopied() throws IOException {
        JSONObject out = Runner.run(BillCheckBudgetEASWithReturnValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("BillCheckBudgetEASWithReturnValidator.json"), JSONObject.class));
        assertEquals("[431,432]", out.getJSONObject("operationResult").getString("successPkIds"));
        assertEquals(true, out.getJSONArray("bills").getJSONObject(1).getBoolean("isoverbudget"));
    }
}
