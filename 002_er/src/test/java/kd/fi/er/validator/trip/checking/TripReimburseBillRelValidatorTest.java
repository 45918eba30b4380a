package kd.fi.er.validator.trip.checking;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripReimburseBillRelValidatorTest {

    /** With its company's "needtripreq" on, a reimbursement must clear a loan of a trip request or write one off. */
    @Test
    public void aTripReimbursementMustComeFromATripRequest() throws IOException {
        JSONObject out = Runner.run(TripReimburseBillRelValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripReimburseBillRelValidator.json"), JSONObject.class));
        assertEquals("请关联出差申请后再提交。", out.getJSONObject("operationResult").getString("message"));
        assertEquals("[852,853]", out.getJSONObject("operationResult").getString("successPkIds"));
    }
}
