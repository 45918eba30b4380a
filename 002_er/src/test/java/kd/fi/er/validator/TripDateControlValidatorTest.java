package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripDateControlValidatorTest {

    /** With its company's trip date control and trip standard on, a trip may not start before the previous one ends. */
    @Test
    public void aTripMayNotStartBeforeThePreviousEnds() throws IOException {
        JSONObject out = Runner.run(TripDateControlValidator.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripDateControlValidator.json"), JSONObject.class));
        assertEquals("“华东公司”已开启“行程期间控制”系统参数。第2行与之前的行程日期有冲突，请重新调整行程的行程日期。", out.getJSONObject("operationResult").getString("message"));
        assertEquals("[172]", out.getJSONObject("operationResult").getString("successPkIds"));
    }
}
