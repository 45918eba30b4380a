/*
 * Runs the trip booking actions. Input checks run on params alone. Supplier calls use resource
 * files whose field mappings are rewritten to point at a local SupplierServer. That server gives
 * canned answers per path and records the bodies it receives in order, so tests can check what was
 * sent. Each helper fails the test on a thrown error and returns the action's "returned" object,
 * which carries the result as JSON text in "info" or "list" or a message in "errorMsg".
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.business.ai.cosmic.action.didiBook.DIDITripFlightSearchAction;
import kd.fi.er.business.trip.task.SupplierServer;

/**
 * The booking actions hand the request to the supplier handler of the product type (hotel and plane: DIDI, train:
 * FANJIA); each handler first checks what the request carries.
 */
public class TripBookingActionsTest {

    /**
     * Wraps the given params text as the only input key, so nothing comes from a store or a
     * supplier.
     */
    private static JSONObject returned(Class<?> action, String params) {
        JSONObject out = Runner.run(action.getName(), JSON.parseObject("{params:" + params + "}"));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out.getJSONObject("returned");
    }

    @Test
    public void hotelDetailNeedsTheRecommendedHotelsId() {
        // The checks run in order: a missing recommendHotel is reported first, and only then a
        // recommendHotel without hotel_id.
        assertEquals("recommendHotel is null", returned(TripDetailAction.class, "{operationType:'hotel'}").getString("errorMsg"));
        assertEquals("hotel_id is null",
                returned(TripDetailAction.class, "{operationType:'hotel', recommendHotel:'{\"name\":\"某酒店\"}'}").getString("errorMsg"));
    }

    @Test
    public void checkGoesToTheHandlerOfTheProductType() {
        // The same action gives the hotel handler's or the plane handler's message depending on
        // operationType.
        assertEquals("hotelInfo is null", returned(TripCheckAction.class, "{operationType:'hotel'}").getString("errorMsg"));
        assertEquals("flightInfo is null", returned(TripCheckAction.class, "{operationType:'plane'}").getString("errorMsg"));
    }

    @Test
    public void saveNeedsTheChosenProduct() {
        assertEquals("flightInfo is null", returned(TripSaveAction.class, "{operationType:'plane'}").getString("errorMsg"));
    }

    /** The FANJIA train submit hands back one order row per passenger and trip, as JSON text. */
    @Test
    public void trainSubmitHandsBackTheOrderRows() throws Exception {
        // The resource is read as UTF-8 so that the Chinese text survives.
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/runs/TripSubmitAction.json")), "UTF-8"));
        try (SupplierServer supplier = new SupplierServer()) {
            // Submit answers order FJ-1. Detail answers two passengers and one original trip.
            supplier.answer("/fj/train/submit", "{\"ResultCode\":\"1\",\"Data\":{\"Order\":{\"OrderId\":\"FJ-1\"}}}")
                    .answer("/fj/train/detail", "{\"ResultCode\":\"1\",\"Data\":{\"Passengers\":[{\"GoSeatNo\":\"05车01A\"},{\"GoSeatNo\":\"05车01B\"}],"
                            + "\"OriginalTrips\":[{\"FromStation\":\"深圳北\",\"ToStation\":\"北京西\",\"TrainNumber\":\"G80\","
                            + "\"FromTime\":\"2024-07-01 08:00\",\"TTime\":\"2024-07-01 16:30\",\"SeatName\":\"二等座\",\"SeatPrice\":936.5}]}}");
            // The mappings in the resource hold a fixed local base, which is replaced with this
            // server's base so the action's calls reach it.
            for (Object mapping : in.getJSONObject("store").getJSONArray("er_trip_fieldmapping")) {
                JSONObject m = (JSONObject) mapping;
                m.put("url", m.getString("url").replace("http://127.0.0.1:18931", supplier.base()));
            }
            JSONObject out = Runner.run(TripSubmitAction.class.getName(), in);
            assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
            // Submit is called first and carries the train number; detail is called second and
            // carries the new order id.
            assertTrue(supplier.requests.get(0).contains("\"TrainNumber\":\"G80\"") && supplier.requests.get(1).contains("FJ-1"));
            // There is one row per passenger and trip, so 2 × 1 = 2. Each row merges a passenger's
            // seat, the trip's fields with FromTime cut to the time of day, and the order id.
            JSONArray rows = JSON.parseArray(out.getJSONObject("returned").getString("info"));
            assertEquals(2, rows.size());
            assertEquals("05车01A", rows.getJSONObject(0).getString("GoSeatNo"));
            assertEquals("05车01B", rows.getJSONObject(1).getString("GoSeatNo"));
            assertEquals("08:00", rows.getJSONObject(1).getString("FromTime"));
            assertEquals("FJ-1", rows.getJSONObject(1).getString("OrderId"));
        }
    }

    /** Runs a hotel action on the DIDI mappings of TripBookingActions.json, pointed at a local supplier. */
    private static JSONObject hotel(Class<?> action, SupplierServer supplier, String params) throws Exception {
        // This is the same rewrite as in the train test, against the hotel resource's base; the
        // params are replaced on each call.
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/runs/TripBookingActions.json")), "UTF-8"));
        for (Object mapping : in.getJSONObject("store").getJSONArray("er_trip_fieldmapping")) {
            JSONObject m = (JSONObject) mapping;
            m.put("url", m.getString("url").replace("http://127.0.0.1:18932", supplier.base()));
        }
        in.put("params", JSON.parseObject(params));
        JSONObject out = Runner.run(action.getName(), in);
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out.getJSONObject("returned");
    }

    /**
     * Hotel H3, room R2 and rate plan P3. The hotelInfo value is JSON text inside a single-quoted
     * string, hence the escaping.
     */
    private static final String CHOSEN_ROOM = "{operationType:'hotel', hotelInfo:'{\\\"hotel_id\\\":\\\"H3\\\",\\\"room_id\\\":\\\"R2\\\",\\\"rate_plan_token\\\":\\\"P3\\\"}'}";

    @Test
    public void hotelListHoldsTheHotelsInStock() throws Exception {
        try (SupplierServer supplier = new SupplierServer()) {
            // Three hotels come back, and H2 has no stock.
            supplier.answer("/didi/hotel/list", "{\"errno\":\"0\",\"data\":{\"items\":[{\"didi_hotel_id\":\"H1\",\"hotel_name\":\"和平饭店\",\"has_stock\":1,"
                    + "\"group_info\":{\"name\":\"锦江\"},\"price_avg\":520},{\"didi_hotel_id\":\"H2\",\"has_stock\":0,\"group_info\":{}},"
                    + "{\"didi_hotel_id\":\"H3\",\"hotel_name\":\"国贸大酒店\",\"has_stock\":1,\"group_info\":{\"name\":\"香格里拉\"},\"price_avg\":980}]}}");
            JSONArray list = JSON.parseArray(hotel(TripListAction.class, supplier,
                    "{operationType:'hotel', prompt_output:'{\\\"city_name\\\":\\\"北京\\\"}'}").getString("list"));
            // The city_name from prompt_output is sent to the supplier.
            assertTrue(supplier.requests.get(0).contains("\"city_name\":\"北京\""));
            // H2 is dropped, leaving two hotels. The supplier's hotel id comes back as hotel_id,
            // and group_info.name becomes group_name.
            assertEquals(2, list.size());
            assertEquals("H1", list.getJSONObject(0).getString("hotel_id"));
            assertEquals("香格里拉", list.getJSONObject(1).getString("group_name"));
            assertEquals(980, list.getJSONObject(1).getIntValue("price_avg"));
        }
    }

    @Test
    public void hotelDetailPicksThePlanInStockOfTheChosenRoom() throws Exception {
        try (SupplierServer supplier = new SupplierServer()) {
            // Room R1 has P1 in stock. Room R2 has P2 out of stock and P3 in stock.
            supplier.answer("/didi/hotel/detail", "{\"errno\":\"0\",\"data\":["
                    + "{\"room_id\":\"R1\",\"room_name\":\"大床房\",\"multi_price_plan\":[{\"rate_plan_token\":\"P1\",\"has_stock\":\"1\",\"price\":520}]},"
                    + "{\"room_id\":\"R2\",\"room_name\":\"双床房\",\"multi_price_plan\":[{\"rate_plan_token\":\"P2\",\"has_stock\":\"0\",\"price\":560},"
                    + "{\"rate_plan_token\":\"P3\",\"has_stock\":\"1\",\"price\":600}]}]}");
            JSONObject out = hotel(TripDetailAction.class, supplier, "{operationType:'hotel', recommendHotel:'{\\\"hotel_id\\\":\\\"H3\\\"}',"
                    + " hotelInfo:'{\\\"hotel_id\\\":\\\"H3\\\",\\\"room_id\\\":\\\"R2\\\"}'}");
            // The detail request uses the recommended hotel's id under the supplier's id field.
            assertTrue(supplier.requests.get(0).contains("\"didi_hotel_id\":\"H3\""));
            JSONObject info = JSON.parseObject(out.getString("info"));
            // The chosen room R2 is answered with its in-stock plan P3 at 600, and roomList still
            // holds both rooms.
            assertEquals("R2", info.getString("room_id"));
            assertEquals("P3", info.getString("rate_plan_token"));
            assertEquals(600, info.getIntValue("price"));
            assertEquals("H3", info.getString("didi_hotel_id"));
            assertEquals(2, JSON.parseArray(out.getString("roomList")).size());
        }
    }

    @Test
    public void hotelCheckHandsBackTheRoomInStock() throws Exception {
        try (SupplierServer supplier = new SupplierServer()) {
            supplier.answer("/didi/hotel/check", "{\"errno\":\"0\",\"data\":{\"has_stock\":\"1\"}}");
            JSONObject info = JSON.parseObject(hotel(TripCheckAction.class, supplier, CHOSEN_ROOM).getString("info"));
            // The check request carries the chosen room and rate plan from hotelInfo.
            assertTrue(supplier.requests.get(0).contains("\"room_id\":\"R2\"") && supplier.requests.get(0).contains("\"rate_plan_token\":\"P3\""));
            assertEquals("R2", info.getString("room_id"));
            assertEquals("H3", info.getString("hotel_id"));
        }
    }

    @Test
    public void hotelSaveHandsBackTheSuppliersOrder() throws Exception {
        try (SupplierServer supplier = new SupplierServer()) {
            supplier.answer("/didi/hotel/save", "{\"errno\":\"0\",\"data\":[{\"order_id\":\"DD-1\"},{\"order_id\":\"DD-2\"}]}");
            JSONObject info = JSON.parseObject(hotel(TripSaveAction.class, supplier, CHOSEN_ROOM).getString("info"));
            assertTrue(supplier.requests.get(0).contains("\"room_id\":\"R2\"") && supplier.requests.get(0).contains("\"rate_plan_token\":\"P3\""));
            // The supplier answers two orders, and info holds the second one, DD-2, together with
            // the chosen plan.
            assertEquals("DD-2", info.getString("order_id"));
            assertEquals("P3", info.getString("rate_plan_token"));
        }
    }

    @Test
    public void listWithoutSupplierAnswerListsNothing() {
        // No field mapping of the supplier is set up, so the handler has no hotel list to give.
        assertFalse(returned(TripListAction.class, "{operationType:'hotel'}").containsKey("list"));
    }

    @Test
    public void flightSearchNeedsKnownCitiesWithCodes() {
        // Without a date the search answers 1003, and a date not in year-month-day form answers
        // 1004.
        assertEquals("1003", returned(DIDITripFlightSearchAction.class, "{from:'深圳', to:'北京'}").getString("errorNo"));
        assertEquals("1004", returned(DIDITripFlightSearchAction.class, "{from:'深圳', to:'北京', date:'5月1日'}").getString("errorNo"));
        // a day the month does not have, or text after the date, is no date either
        assertEquals("1004", returned(DIDITripFlightSearchAction.class, "{from:'深圳', to:'北京', date:'2024-02-30'}").getString("errorNo"));
        assertEquals("1004", returned(DIDITripFlightSearchAction.class, "{from:'深圳', to:'北京', date:'2024-05-01 下午'}").getString("errorNo"));
        // Both cities are found even though the destination is given without the 市 suffix. The
        // destination's code is empty, so the search answers 1007.
        JSONObject out = Runner.run(DIDITripFlightSearchAction.class.getName(), JSON.parseObject("{store:{"
                + "bd_admindivision:[{id:1,name:'深圳市',enable:'1',iscity:'1'},{id:2,name:'北京市',enable:'1',iscity:'1'}],"
                + "er_city:[{id:1,code:'SZX'},{id:2,code:''}]},"
                + " params:{from:'深圳市', to:'北京', date:'2024-05-01'}}")).getJSONObject("returned");
        assertEquals("1007", out.getString("errorNo"));
        assertEquals("erToCity code is null", out.getString("errorMsg"));
    }
}
