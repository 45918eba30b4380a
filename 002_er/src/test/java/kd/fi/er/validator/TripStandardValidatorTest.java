/*
 * Runs TripStandardValidator through the stub Runner on the TripStandardValidator.json resource.
 * It checks the message for an over-standard detail and the passed ids.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripStandardValidatorTest {

    /** Under its company's strict trip-standard control a detail over the standard cannot be submitted. */
    @Test
    public void anOverStandardDetailIsRefusedUnderStrictControl() throws IOException {
        // The fixture comes from the classpath beside this class. It is expected to set the
        // company's strict trip-standard control.
        JSONObject out = Runner.run(TripStandardValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripStandardValidator.json"), JSONObject.class));
        assertEquals("行程1，第1行明细，报销金额已超标，不允许提交。", out.getJSONObject("operationResult").getString("message"));
        // Bill 202 is the only one passed, so every other bill in the fixture was stopped.
        assertEquals("[202]", out.getJSONObject("operationResult").getString("successPkIds"));
    }
}
