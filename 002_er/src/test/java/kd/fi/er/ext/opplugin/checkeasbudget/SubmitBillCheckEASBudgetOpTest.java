package kd.fi.er.ext.opplugin.checkeasbudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class SubmitBillCheckEASBudgetOpTest {

    /**
     * With a link to EAS, submitting checks each bill's EAS budget through the integration app: the bill within its
     * budget is submitted, the one that EAS refuses is stopped with EAS's reason.
     */
    @Test
    public void submitChecksEachBillsEasBudget() throws IOException {
        JSONObject out = Runner.run(SubmitBillCheckEASBudgetOp.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("SubmitBillCheckEASBudgetOp.json"), JSONObject.class));
        JSONObject result = out.getJSONObject("operationResult");
        assertEquals(out.toJSONString(), "[11]", result.getString("successPkIds"));
        assertEquals(1, result.getJSONArray("messages").size());
        assertEquals(12L, result.getJSONArray("messages").getJSONObject(0).getLongValue("pk"));
        String message = result.getJSONArray("messages").getJSONObject(0).getString("message");
        assertTrue(message, message.startsWith("预算不足，请联系管理员。详细信息为： 差旅费预算余额不足，超出 89700.00"));
        assertEquals("B", out.getJSONArray("bills").getJSONObject(0).getString("billstatus"));
        assertEquals("A", out.getJSONArray("bills").getJSONObject(1).getString("billstatus"));
    }

    /** Without a link to EAS each bill of the batch is refused, not only the first. */
    @Test
    public void eachBillOfTheBatchIsChecked() {
        String refused = "预算检查失败：未获取到目标系统连接配置信息，请联系管理员。";
        assertEquals(Arrays.asList("1: " + refused, "2: " + refused, "3: " + refused, "passed: []"), Batch.run(SubmitBillCheckEASBudgetOp.class,
                "{store:{er_isc_setting:[{id:1, number:'setting', entryentity:[{key:'er_dailyreimbursebill_isc_eas_budget', value:'ER_BG'}]}],"
                        + " er_dailyreimbursebill:[{id:1},{id:2},{id:3}]}, answers:{iscb:{ISCDataCopyService:{translate:{success:'true', data:[{number:'EAS-BX'}]}}}},"
                        + " operation:{entity:'er_dailyreimbursebill', key:'submit', type:'submit', bills:[1,2,3]}}"));
    }
}
