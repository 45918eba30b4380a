package kd.fi.er.business.ai.cosmic.action.vehiclebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.stub.runner.Runner;

public class CosmicCreateVehicleBillActionTest {

    @After
    public void tearDown() {
        EntityMetadataCache.clear();
    }

    @Test
    public void savesTheDeclaredFieldsAndUsesTheStartDateAsEndDate() {
        EntityMetadataCache.clear();
        MainEntityType bill = EntityMetadataCache.getDataEntityType("er_dailyvehiclebill");
        bill.addProperty(new TextProp("description"));
        bill.addProperty(new DateTimeProp("startdate"));
        bill.addProperty(new DateTimeProp("enddate"));

        JSONObject in = new JSONObject();
        JSONObject params = new JSONObject();
        params.put("billInfo", "[\"{\\\"description\\\":\\\"机场接送\\\",\\\"startdate\\\":\\\"2024-07-08\\\",\\\"unknownfield\\\":\\\"x\\\"}\"]");
        in.put("params", params);
        JSONObject out = Runner.run(CosmicCreateVehicleBillAction.class.getName(), in);
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));

        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_dailyvehiclebill").getJSONArray("added").getJSONObject(0);
        assertEquals("机场接送", saved.getString("description"));
        assertEquals("2024-07-08 00:00:00", saved.getString("startdate"));
        assertEquals("2024-07-08 00:00:00", saved.getString("enddate"));
        assertFalse(saved.containsKey("unknownfield"));
        assertEquals(saved.getString("id"), out.getJSONObject("returned").getString("billId"));
        assertTrue(out.getJSONObject("returned").getString("appBillUrl").contains("er_dailyvehiclebill_mob"));
    }
}
