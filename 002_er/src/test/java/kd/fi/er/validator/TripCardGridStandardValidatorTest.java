/*
 * Runs TripCardGridStandardValidator through the stub Runner on the
 * TripCardGridStandardValidator.json resource. It checks the combined message and the passed bill
 * ids.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripCardGridStandardValidatorTest {

    /** With its company's trip standard on, each detail row needs its standard currency. */
    @Test
    public void standardCurrencyIsRequiredWhenTheTripStandardIsOn() throws IOException {
        // The fixture is read from the classpath beside this class and parsed with fastjson into
        // the Runner's input.
        JSONObject out = Runner.run(TripCardGridStandardValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripCardGridStandardValidator.json"), JSONObject.class));
        // The message names trip 1, detail row 2 and the raw field key stdentrycurrency. Bill 182
        // is the only one in successPkIds.
        assertEquals("行程1：第2行明细，stdentrycurrency不允许为空。", out.getJSONObject("operationResult").getString("message"));
        assertEquals("[182]", out.getJSONObject("operationResult").getString("successPkIds"));
    }
}
