/*
 * Runs the vehicle bill creation action on its JSON resource and checks the single row added to
 * er_dailyvehiclebill: description text, company reference by id, vehicletype as a combo string,
 * and both dates at midnight. The returned billId must equal the generated id, and the returned
 * app URL must name the mobile form.
 */
package kd.fi.er.business.ai.cosmic.action.vehiclebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class CosmicCreateVehicleBillActionTest {

    /** The last parsable answer fills the bill's text, base data, date and combo fields; the start date is the end date too. */
    @Test
    public void savesTheBillsFieldsAndUsesTheStartDateAsEndDate() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("/runs/CosmicCreateVehicleBillAction.json"), JSONObject.class);
        JSONObject out = Runner.run(CosmicCreateVehicleBillAction.class.getName(), in);
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));

        // The created bill is the first row under added; its id is made in the run.
        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_dailyvehiclebill").getJSONArray("added").getJSONObject(0);
        assertEquals("机场接送客户", saved.getString("description"));
        assertEquals(10, saved.getJSONObject("company").getIntValue("id"));
        assertEquals("2", saved.getString("vehicletype"));
        assertEquals("2024-07-08 00:00:00", saved.getString("startdate"));
        assertEquals("2024-07-08 00:00:00", saved.getString("enddate"));
        // The saved row must not gain a key the bill has no field for.
        assertFalse(saved.containsKey("unknownfield"));
        assertEquals(saved.getString("id"), out.getJSONObject("returned").getString("billId"));
        assertTrue(out.getJSONObject("returned").getString("appBillUrl").contains("er_dailyvehiclebill_mob"));
    }
}
