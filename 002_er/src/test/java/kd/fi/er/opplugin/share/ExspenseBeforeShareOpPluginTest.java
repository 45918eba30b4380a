package kd.fi.er.opplugin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Ops;

public class ExspenseBeforeShareOpPluginTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject reimbursement(long id, String amount) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("billno", "R" + id);
        bill.set("isbeforeshare", false);
        bill.set("isshared", true);
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseamount", new BigDecimal(amount));
        bill.getDynamicObjectCollection("expenseentryentity_rule").addNew();
        bill.getDynamicObjectCollection("sharedetailentry").addNew();
        return bill;
    }

    /**
     * Three bills saved: a bill shared beforehand by rate gets one detail row per rule with its rate, amounts and cost
     * org; one whose rates do not add up to 100% is stopped; one not shared beforehand loses its share rows.
     */
    @Test
    public void sharedBillsGetTheirDetailRowsByRate() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("ExspenseBeforeShareOpPlugin.json"), JSONObject.class);
        JSONObject out = Runner.run(ExspenseBeforeShareOpPlugin.class.getName(), in);
        JSONObject result = out.getJSONObject("operationResult");
        assertEquals("[11,13]", result.getString("successPkIds"));
        assertEquals("分摊比例合计不等于100%，请先修改分摊比例。", result.getString("message"));
        JSONArray details = out.getJSONArray("bills").getJSONObject(0).getJSONArray("sharedetailentry");
        assertEquals(2, details.size());
        assertEquals(60, details.getJSONObject(0).getIntValue("sdsharerate"));
        assertEquals(600, details.getJSONObject(0).getIntValue("sdexpenseamount"));
        assertEquals(31, details.getJSONObject(0).getJSONObject("sdexpenseitem").getIntValue("id"));
        assertEquals(40, details.getJSONObject(1).getIntValue("sdsharerate"));
        assertEquals(400, details.getJSONObject(1).getIntValue("sdexpenseamount"));
        assertEquals(201, details.getJSONObject(1).getJSONObject("sdentrycostdept").getIntValue("id"));
        JSONObject notShared = out.getJSONArray("bills").getJSONObject(2);
        assertFalse(notShared.getBooleanValue("isshared"));
        assertTrue(notShared.getJSONArray("sharedetailentry").isEmpty());
    }

    @Test
    public void anAmountBeyondTheAmountRangeCancelsTheOperation() {
        OperationResult result = Ops.operate(ExspenseBeforeShareOpPlugin.class, "er_dailyreimbursebill", "save", "save",
                reimbursement(2L, "10000000000000"));
        assertFalse(result.isSuccess());
        List<String> messages = Ops.messages(result);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("超出金额允许的范围"));
    }
}
