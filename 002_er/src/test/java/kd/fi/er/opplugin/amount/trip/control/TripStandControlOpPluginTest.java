/*
 * Submits two bills with over-standard hotel rows through the stub runner. The fixture's company
 * parameters make the check strict for the first bill and a tip for the second. The first is
 * refused and left in status A, while the second is submitted to B and flagged stdover.
 */
package kd.fi.er.opplugin.amount.trip.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripStandControlOpPluginTest {

    /** An over-standard hotel row is refused under the strict control of its company's parameters and flagged under tips. */
    @Test
    public void overStandardHotelIsStoppedUnderStrictControlAndFlaggedUnderTips() throws java.io.IOException {
        JSONObject out = Runner.run(TripStandControlOpPlugin.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripStandControlOpPlugin.json"), JSONObject.class));
        JSONObject result = out.getJSONObject("operationResult");
        // The two bills' messages come back in one string, joined by a newline: the refusal first,
        // then the tip.
        assertEquals("行程1：第1行明细，报销金额已超标，不允许提交。\n行程1：第1行明细，报销金额已超标。", result.getString("message"));
        assertEquals("[2]", result.getString("successPkIds"));
        JSONArray bills = out.getJSONArray("bills");
        assertEquals("A", bills.getJSONObject(0).getString("billstatus"));
        assertEquals("B", bills.getJSONObject(1).getString("billstatus"));
        assertEquals(true, bills.getJSONObject(1).getBoolean("stdover"));
    }
}
