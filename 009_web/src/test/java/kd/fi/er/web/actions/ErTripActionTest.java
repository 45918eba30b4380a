package kd.fi.er.web.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.utils.TripUtils;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.runner.Runner;

public class ErTripActionTest {

    private final List<Map<String, String>> calls = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        DispatchServiceHelper.clear();
        TripUtils.clear();
        DispatchServiceHelper.register("er", "ITripService", "synOrderFromTrip", args -> {
            calls.add((Map<String, String>) args[0]);
            return null;
        });
    }

    private static JSONObject sync(String method, String body) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','params':{'method':'POST','headers':{'tenantcode':'t1'}}}");
        in.put("method", method);
        in.getJSONObject("params").put("body", body);
        JSONObject out = Runner.run(ErTripAction.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return JSON.parseObject(out.getJSONObject("returned").getString("body"));
    }

    @Test
    public void ctripOrderIsHandedToTheTripServiceUnderTheTenantOfTheRequest() {
        JSONObject result = sync("syncOrder", "{\"portal\":\"acct1\",\"service\":\"XIECHENG\",\"orderNo\":\"9\"}");
        assertEquals("0", result.getString("errno"));
        assertEquals(1, calls.size());
        assertEquals("CTripService", calls.get(0).get("service"));
        assertEquals("9", calls.get(0).get("orderNo"));
        assertEquals(1, MemoryStore.find("er_trip_log").size());
    }

    @Test
    public void missingPortalIsAnsweredWithAnError() {
        JSONObject result = sync("syncStatement", "{\"service\":\"ZHONGXING\"}");
        assertEquals("500", result.getString("errno"));
        assertEquals(0, calls.size());
    }

    @Test
    public void oldPortalWithoutARegisteredTenantFails() {
        JSONObject result = sync("syncOrder", "{\"portal\":\"dev\",\"corpId\":\"c1\",\"service\":\"XIECHENG\"}");
        assertEquals("500", result.getString("errno"));
        assertEquals(0, calls.size());
    }
}
