package kd.fi.er.business.ai.cosmic.action.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.business.ai.cosmic.action.didiBook.DIDITripFlightSearchAction;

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

    @Test
    public void trainSubmitNeedsTheBillId() {
        assertEquals("火车查询失败，未能从大模型获取到单据ID,请重试。", returned(TripSubmitAction.class, "{operationType:'train'}").getString("errorMsg"));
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
