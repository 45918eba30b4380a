package kd.fi.er.opplugin.trip.change;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripChangedEntryUpateOPTest {

    /**
     * A changed trip request writes its first trip back to the write-off row of the reimbursement linked below it
     * and rematches its orders to its trips; the unchanged request's reimbursement and orders stay.
     */
    @Test
    public void changedRequestWritesBackAndRematchesItsOrders() throws IOException {
        JSONObject out = Runner.run(TripChangedEntryUpateOP.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripChangedEntryUpateOP.json"), JSONObject.class));
        JSONObject changes = out.getJSONObject("storeChanges");
        JSONObject reimbursement = changes.getJSONObject("er_tripreimbursebill").getJSONArray("changed").getJSONObject(0);
        assertEquals(91, reimbursement.getIntValue("id"));
        JSONObject row = reimbursement.getJSONObject("fields").getJSONObject("writeoffapply").getJSONArray("new").getJSONObject(0);
        assertEquals("502 2026-12-01 00:00:00", row.getJSONObject("applytocity").getString("id") + " " + row.getString("applystartdate"));
        assertEquals(11, changes.getJSONObject("er_planebill").getJSONArray("changed").getJSONObject(0)
                .getJSONObject("fields").getJSONObject("tripid").getIntValue("new"));
        assertEquals(12, changes.getJSONObject("er_trainbill").getJSONArray("changed").getJSONObject(0)
                .getJSONObject("fields").getJSONObject("tripid").getIntValue("new"));
    }
}
