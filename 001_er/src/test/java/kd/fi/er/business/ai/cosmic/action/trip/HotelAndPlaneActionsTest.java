/*
 * Checks the hotel stock check action and the plane message action. Both run with params only,
 * wrapped by returned().
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.business.ai.cosmic.action.trip.plane.SendPlaneMsgAction;

public class HotelAndPlaneActionsTest {

    /**
     * Puts the params under "params" and returns the "returned" object, without checking for an
     * error.
     */
    private static JSONObject returned(Class<?> action, JSONObject params) {
        JSONObject in = new JSONObject();
        in.put("params", params);
        return Runner.run(action.getName(), in).getJSONObject("returned");
    }

    @Test
    public void hotelInStockIsEchoedAndOutOfStockIsDroppedFromTheList() {
        JSONObject params = new JSONObject();
        // The list holds h1, h2 and h3, and h2 is the recommended hotel.
        params.put("recommendHotel", "{\"hotel_id\":\"h2\"}");
        params.put("hotelList", "[{\"hotel_id\":\"h1\"},{\"hotel_id\":\"h2\"},{\"hotel_id\":\"h3\"}]");
        params.put("detailInfo", "{\"has_stock\":\"1\",\"price\":300}");
        JSONObject inStock = returned(HotelBookingCheckAction.class, params);
        // In stock, the check answers "true" and echoes the detail and the recommended hotel.
        assertEquals("true", inStock.getString("checkResult"));
        assertEquals(300, JSON.parseObject(inStock.getString("detailInfo")).getIntValue("price"));
        assertEquals("{\"hotel_id\":\"h2\"}", inStock.getString("recommendHotel"));

        // The same params are reused with stock "0". h2 is removed from the list, leaving h1 and
        // h3, so h3 is at index 1.
        params.put("detailInfo", "{\"has_stock\":\"0\"}");
        JSONObject noStock = returned(HotelBookingCheckAction.class, params);
        assertEquals("false", noStock.getString("checkResult"));
        JSONArray left = JSON.parseArray(noStock.getString("hotelList"));
        assertEquals(2, left.size());
        assertEquals("h3", left.getJSONObject(1).getString("hotel_id"));
    }

    @Test
    public void sendPlaneMsgNeedsFlightInfo() {
        JSONObject params = new JSONObject();
        // A blank string counts as missing flight info.
        params.put("flightInfo", " ");
        assertEquals("flightInfo is null", returned(SendPlaneMsgAction.class, params).getString("errorMsg"));
        params.put("flightInfo", "{\"no\":\"MU1\"}");
        // With flight info present, the action returns nothing.
        assertTrue(returned(SendPlaneMsgAction.class, params).isEmpty());
    }
}
