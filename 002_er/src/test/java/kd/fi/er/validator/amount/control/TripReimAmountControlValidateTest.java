package kd.fi.er.validator.amount.control;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripReimAmountControlValidateTest {

    /** Personal quota control on trip bills (company parameters): one traveller per row, no costs from two years back, and no more than the quota left. */
    @Test
    public void personalQuotaIsControlledOnTripBills() throws IOException {
        JSONObject out = Runner.run(TripReimAmountControlValidate.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripReimAmountControlValidate.json"), JSONObject.class));
        assertEquals("不支持多出差人的个人额度控制，请重新选择单个出差人。\n费用归属月份在两年前，不允许报销，请修改费用归属月份。\n"
                + "行程1：第1行|张三|出差补贴（人民币）：可用额度0.00|已报0.00|可报0.00，当前报销超出额度。",
                out.getJSONObject("operationResult").getString("message"));
    }
}
