package kd.fi.er.opplugin.trip.change;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripReqInterChangeAuditOpPluginTest {

    /**
     * Two audited bills: the change bill updates its source's trips (a changed trip takes the new route, dates and
     * amount with its detail rows, a new trip is added) and keeps a record copy of the source; the other is no change.
     */
    @Test
    public void auditedChangeUpdatesTheSourceTripsAndKeepsARecordCopy() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("TripReqInterChangeAuditOpPlugin.json"), JSONObject.class);
        JSONObject out = Runner.run(TripReqInterChangeAuditOpPlugin.class.getName(), in);

        assertEquals("[20,21]", out.getJSONObject("operationResult").getString("successPkIds"));
        JSONObject changes = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill_inter");
        JSONObject source = changes.getJSONArray("changed").getJSONObject(0);
        assertEquals(10, source.getIntValue("id"));
        JSONArray trips = source.getJSONObject("fields").getJSONObject("tripentry").getJSONArray("new");
        assertEquals(2, trips.size());
        assertEquals(101, trips.getJSONObject(0).getIntValue("id"));
        assertEquals(503, trips.getJSONObject(0).getJSONObject("to").getIntValue("id"));
        assertEquals(900, trips.getJSONObject(0).getIntValue("tripamount"));
        // the detail row the change points at keeps its row and takes the new amount, the one the change left out
        // goes, a new one is added
        JSONArray details = trips.getJSONObject(0).getJSONArray("entryentity");
        assertEquals(2, details.size());
        assertEquals(1011, details.getJSONObject(0).getIntValue("id"));
        assertEquals(900, details.getJSONObject(0).getIntValue("entryamount"));
        assertEquals(50, details.getJSONObject(1).getIntValue("entryamount"));
        assertEquals(300, trips.getJSONObject(1).getIntValue("tripamount"));
        JSONObject record = changes.getJSONArray("added").getJSONObject(0);
        assertEquals("3", record.getString("biztype"));
        assertEquals("I", record.getString("billstatus"));
        assertEquals("10", record.getString("sourcebillid"));
    }
}
