package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripNoReimburseOrderValidatorTest {

    /** A reimbursement linked to a trip request that still has an unused supplier order is stopped with the reminder. */
    @Test
    public void anUnusedOrderOfTheTripRequestStopsTheReimbursement() throws IOException {
        JSONObject out = Runner.run(TripNoReimburseOrderValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripNoReimburseOrderValidator.json"), JSONObject.class));
        assertTrue(out.getJSONObject("operationResult").getString("message"), out.getJSONObject("operationResult").getString("message").startsWith("出差申请单存在未使用的商旅订单，不能进行报销"));
        assertEquals("[52]", out.getJSONObject("operationResult").getString("successPkIds"));
    }
}
