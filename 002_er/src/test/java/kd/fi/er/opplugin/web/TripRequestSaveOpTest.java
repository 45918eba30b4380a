package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripRequestSaveOpTest {

    /**
     * Saving two requests: the one made by the applier for himself (origin 3) with no travelers gets the applier as
     * its traveler; the other keeps its own; both get their route summary.
     */
    @Test
    public void selfRequestWithoutTravelersTakesTheApplier() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("TripRequestSaveOp.json"), JSONObject.class);
        JSONObject out = Runner.run(TripRequestSaveOp.class.getName(), in);

        JSONArray bills = out.getJSONArray("bills");
        assertEquals("[1,2]", out.getJSONObject("operationResult").getString("successPkIds"));
        JSONArray own = bills.getJSONObject(0).getJSONArray("tripentry").getJSONObject(0).getJSONArray("travelers");
        assertEquals(1, own.size());
        assertEquals(1001, own.getJSONObject(0).getJSONObject("fbasedataid").getIntValue("id"));
        JSONArray other = bills.getJSONObject(1).getJSONArray("tripentry").getJSONObject(0).getJSONArray("travelers");
        assertEquals(1, other.size());
        assertEquals(1002, other.getJSONObject(0).getJSONObject("fbasedataid").getIntValue("id"));
        assertEquals("深圳", bills.getJSONObject(0).getString("rfrom"));
        assertEquals("深圳", bills.getJSONObject(1).getString("rto"));
    }
}
