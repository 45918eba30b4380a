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

    private static JSONObject returned(Class<?> action, String params) {
        JSONObject out = Runner.run(action.getName(), JSON.parseObject("{params:" + params + "}"));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out.getJSONObject("returned");
    }

    @Test
    public void hotelDetailNeedsTheRecommendedHotelsId() {
        assertEquals("recommendHotel is null", returned(TripDetailAction.class, "{operationType:'hotel'}").getString("errorMsg"));
        assertEquals("hotel_id is null",
                returned(TripDetailAction.class, "{operationType:'hotel', recommendHotel:'{\"name\":\"某酒店\"}'}").getString("errorMsg"));
    }

    @Test
    public void checkGoesToTheHandlerOfTheProductType() {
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
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/runs/TripSubmitAction.json")), "UTF-8"));
        try (SupplierServer supplier = new SupplierServer()) {
            supplier.answer("/fj/train/submit", "{\"ResultCode\":\"1\",\"Data\":{\"Order\":{\"OrderId\":\"FJ-1\"}}}")
                    .answer("/fj/train/detail", "{\"ResultCode\":\"1\",\"Data\":{\"Passengers\":[{\"GoSeatNo\":\"05车01A\"},{\"GoSeatNo\":\"05车01B\"}],"
                            + "\"OriginalTrips\":[{\"FromStation\":\"深圳北\",\"ToStation\":\"北京西\",\"TrainNumber\":\"G80\","
                            + "\"FromTime\":\"2024-07-01 08:00\",\"TTime\":\"2024-07-01 16:30\",\"SeatName\":\"二等座\",\"SeatPrice\":936.5}]}}");
            for (Object mapping : in.getJSONObject("store").getJSONArray("er_trip_fieldmapping")) {
                JSONObject m = (JSONObject) mapping;
                m.put("url", m.getString("url").replace("http://127.0.0.1:18931", supplier.base()));
            }
            JSONObject out = Runner.run(TripSubmitAction.class.getName(), in);
            assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
            assertTrue(supplier.requests.get(0).contains("\"TrainNumber\":\"G80\"") && supplier.requests.get(1).contains("FJ-1"));
            JSONArray rows = JSON.parseArray(out.getJSONObject("returned").getString("info"));
            assertEquals(2, rows.size());
            assertEquals("05车01A", rows.getJSONObject(0).getString("GoSeatNo"));
            assertEquals("05车01B", rows.getJSONObject(1).getString("GoSeatNo"));
            assertEquals("08:00", rows.getJSONObject(1).getString("FromTime"));
            assertEquals("FJ-1", rows.getJSONObject(1).getString("OrderId"));
        }
    }

    @Test
    public void listWithoutSupplierAnswerListsNothing() {
        // No field mapping of the supplier is set up, so the handler has no hotel list to give.
        assertFalse(returned(TripListAction.class, "{operationType:'hotel'}").containsKey("list"));
    }

    @Test
    public void flightSearchNeedsKnownCitiesWithCodes() {
        assertEquals("1003", returned(DIDITripFlightSearchAction.class, "{from:'深圳', to:'北京'}").getString("errorNo"));
        assertEquals("1004", returned(DIDITripFlightSearchAction.class, "{from:'深圳', to:'北京', date:'5月1日'}").getString("errorNo"));
        JSONObject out = Runner.run(DIDITripFlightSearchAction.class.getName(), JSON.parseObject("{store:{"
                + "bd_admindivision:[{id:1,name:'深圳市',enable:'1',iscity:'1'},{id:2,name:'北京市',enable:'1',iscity:'1'}],"
                + "er_city:[{id:1,code:'SZX'},{id:2,code:''}]},"
                + " params:{from:'深圳市', to:'北京', date:'2024-05-01'}}")).getJSONObject("returned");
        assertEquals("1007", out.getString("errorNo"));
        assertEquals("erToCity code is null", out.getString("errorMsg"));
    }
}
