package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripChangedValidatorTest {

    /** A bill linked to a trip request under change that is not approved is refused; one from an approved request passes. */
    @Test
    public void aBillFromAChangingTripRequestIsRefused() throws IOException {
        JSONObject out = Runner.run(TripChangedValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripChangedValidator.json"), JSONObject.class));
        assertEquals("关联的出差申请单 “SQ400”不为审核通过状态，请重新选择。", out.getJSONObject("operationResult").getString("message"));
        assertEquals("[411]", out.getJSONObject("operationResult").getString("successPkIds"));
    }
}
