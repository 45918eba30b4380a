/*
 * Pushes supplier data into ErTripAction through the stub runner and reads back what each call
 * saved. sync wraps a body into a POST microservice request for tenant t1, with supplier records
 * XIECHENG and ZHONGXING plus any extra store entries, and parses the returned body into "result".
 * body builds the pushed payload with account acct1, and added lists the rows a call added to one
 * entity. setUp clears TripUtils before each test, so each test starts from a cleared state.
 */
package kd.fi.er.web.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.utils.TripUtils;
import kd.bos.stub.runner.Runner;

/**
 * The action hands the pushed data through DispatchServiceHelper to this app's ServiceFactory ("ITripService", the
 * trip service of 006_mservice), which hands it on to the supplier's invoke; what the invoke saves shows that it came.
 */
public class ErTripActionTest {

    @Before
    public void setUp() {
        TripUtils.clear();
    }

    /**
     * The store text is spliced right after the er_biz_info array, so it must be empty or start
     * with a comma, as the invoice pushes' text does. The runner itself must report no error, so
     * supplier failures are expected as errno inside the parsed body.
     */
    private static JSONObject sync(String method, JSONObject body, String store) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','params':{'method':'POST','headers':{'tenantcode':'t1'}},"
                + "'store':{'er_biz_info':[{'id':1,'number':'XIECHENG','name':'携程'},{'id':2,'number':'ZHONGXING','name':'中兴商旅'}]"
                + store + "}}");
        in.put("method", method);
        in.getJSONObject("params").put("body", body.toJSONString());
        JSONObject out = Runner.run(ErTripAction.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        out.put("result", JSON.parseObject(out.getJSONObject("returned").getString("body")));
        return out;
    }

    /**
     * The data goes under the key its supplier reads: XIECHENG's under jsondata, ZHONGXING's under
     * data. It may be JSON text or an array.
     */
    private static JSONObject body(String service, String key, Object data) {
        JSONObject body = JSON.parseObject("{'portal':'acct1','corpId':'c1'}");
        body.put("service", service);
        body.put(key, data);
        return body;
    }

    /**
     * An entity the call did not touch gives an empty array rather than null, so callers can use
     * size or isEmpty directly.
     */
    private static JSONArray added(JSONObject out, String entity) {
        JSONObject changes = out.getJSONObject("storeChanges").getJSONObject(entity);
        return changes == null ? new JSONArray() : changes.getJSONArray("added");
    }

    /**
     * Builds a minimal car order in the supplier's nested BasicInfo and OrderProduct form; only
     * the order id varies.
     */
    private static String car(String orderId) {
        return "{'BasicInfo':{'OrderId':'" + orderId + "','CreateTime':'2024-05-06 09:30:00','PaymentType':'ACCNT',"
                + "'OrderStatus':'Successful','FeeType':'C'},'OrderProduct':{'UseTime':'2024-05-06 10:00:00'}}";
    }

    @Test
    public void ordersOfBothSuppliersReachTheirInvokesAndAreSavedWithTheirValues() {
        String hotel = "{'OrderID':'CH-1','OrderStatus':'已成交','PayType':'公司账户','Corp_payType':'公费','OrderDate':'2024-05-02 14:20:00','IsDomestic':true,'JourneyNo':'SQ-1',"
                + "'ClientName':'Li Lei,Han Meimei','CityName':'Chengdu','HotelName':'Jinjiang Hotel','Address':'80 Renmin Rd',"
                + "'StartTime':'2024-05-06 14:00:00','EndTime':'2024-05-08 12:00:00','RoomName':'Twin','RoomQuantity':1,"
                + "'ClientInfo':[{'EmployeeID':'E1','ClientName':'Li Lei'},{'EmployeeID':'E2','ClientName':'Han Meimei'}]}";
        JSONObject ctrip = sync("syncOrder", body("XIECHENG", "jsondata", JSON.parseObject("{'ItineraryList':[{'HotelOrderInfoList':["
                + hotel + "],'CarQuickOrderInfoList':[" + car("CT-1") + "," + car("CT-2") + "]}]}").toJSONString()), "");
        assertEquals("0", ctrip.getJSONObject("result").getString("errno"));
        JSONArray cars = added(ctrip, "er_vehiclebill");
        assertEquals(2, cars.size());
        assertEquals("2024-05-06 10:00:00", cars.getJSONObject(0).getString("usetime"));
        JSONArray hotels = added(ctrip, "er_hotelbill");
        // The one hotel order is saved as one row per entry of ClientInfo, two here, and each row
        // keeps CH-1 as parent order and SQ-1 as oabillnum.
        assertEquals(2, hotels.size());
        for (int i = 0; i < 2; i++) {
            JSONObject row = hotels.getJSONObject(i);
            assertEquals("CH-1", row.getString("parentordernum"));
            assertEquals("SQ-1", row.getString("oabillnum"));
            assertEquals("Jinjiang Hotel", row.getString("hotelname"));
            assertEquals("Chengdu", row.getString("cityname"));
            assertEquals("2024-05-06 14:00:00", row.getString("checkindate"));
            assertEquals("2024-05-08 12:00:00", row.getString("checkoutdate"));
        }
        // The two hotel rows may come in either order, so the traveller names are sorted before
        // they are compared.
        assertEquals("[Han Meimei, Li Lei]", new java.util.TreeSet<>(java.util.Arrays.asList(hotels.getJSONObject(0).getString("travelername"),
                hotels.getJSONObject(1).getString("travelername"))).toString());
        JSONArray all = added(ctrip, "er_allorderbill");
        // The summary entity gets one row per saved bill, two cars plus two hotel rows making
        // four, and its first row points back at the first car.
        assertEquals(4, all.size());
        assertEquals("er_vehiclebill", all.getJSONObject(0).getString("orderformid"));
        assertEquals(cars.getJSONObject(0).getString("ordernum"), all.getJSONObject(0).getString("ordernum"));
        assertEquals(1, added(ctrip, "er_trip_log").size());

        // ZHONGXING's data is JSON text of domestic air orders, which are saved as plane bills.
        JSONObject zte = sync("syncOrder", body("ZHONGXING", "data", "{\"operationType\":\"DOMAIR\",\"orders\":["
                + "{\"orderNum\":\"ZX-1\",\"orderType\":\"O\",\"flightNo\":\"MU5101\",\"fromCityName\":\"Shanghai\",\"totalAmount\":880.5},"
                + "{\"orderNum\":\"ZX-2\",\"orderType\":\"O\",\"flightNo\":\"CA1502\",\"fromCityName\":\"Beijing\",\"totalAmount\":1020}]}"), "");
        assertEquals("0", zte.getJSONObject("result").getString("errno"));
        JSONArray planes = added(zte, "er_planebill");
        assertEquals(2, planes.size());
        // The plane rows are matched by order number, so the check does not depend on the order in
        // which they are saved.
        JSONObject first = "ZX-1".equals(planes.getJSONObject(0).getString("ordernum")) ? planes.getJSONObject(0) : planes.getJSONObject(1);
        assertEquals("MU5101", first.getString("flightno"));
        assertEquals("Shanghai", first.getString("fromcityname"));
        assertEquals(880.5, first.getDoubleValue("totalamount"), 0);
    }

    @Test
    public void zteStatementAndInvoicesGoToTheCheckingAndInvoiceReceivePaths() {
        JSONObject statement = sync("syncStatement", body("ZHONGXING", "data", "{\"billNum\":\"JS-1\",\"periodStartDate\":\"2024-05-01\","
                + "\"periodEndDate\":\"2024-05-31\",\"arAmount\":1460,\"operationType\":\"HOTEL\",\"settleOrders\":["
                + "{\"orderNum\":\"ZX-1\",\"orderType\":\"O\",\"totalAmount\":860,\"hotelName\":\"Hefei Garden\",\"travelerName\":\"Zhou Jie\"},"
                + "{\"orderNum\":\"ZX-2\",\"orderType\":\"O\",\"orderStatus\":\"7\",\"totalAmount\":600,\"hotelName\":\"Nanjing Central\",\"travelerName\":\"Wu Di\"}]}"), "");
        assertEquals("0", statement.getJSONObject("result").getString("errno"));
        JSONObject header = added(statement, "er_checkingbill").getJSONObject(0);
        assertEquals("JS-1", header.getString("billnum"));
        // The header keeps arAmount, 1460 = 860 + 600, as its settlement amount, and its period
        // end date gains a midnight time.
        assertEquals(1460, header.getIntValue("settlementamount"));
        assertEquals("2024-05-31 00:00:00", header.getString("periodenddate"));
        JSONArray rows = added(statement, "er_hotelcheckingbill");
        assertEquals(2, rows.size());
        JSONObject zx1 = "ZX-1".equals(rows.getJSONObject(0).getString("ordernum")) ? rows.getJSONObject(0) : rows.getJSONObject(1);
        assertEquals("Hefei Garden", zx1.getString("hotelname"));
        assertEquals("Zhou Jie", zx1.getString("travelername"));
        assertEquals(860, zx1.getIntValue("settlementamount"));
        assertEquals("JS-1", zx1.getString("checkingbillnum"));
        // no status pushed: the row is saved as of unknown status
        assertEquals("9999", zx1.getString("orderstatus"));
        // Only ZX-2 pushed a status, and it keeps its 7, while ZX-1 gets 9999.
        assertEquals("7", (zx1 == rows.getJSONObject(0) ? rows.getJSONObject(1) : rows.getJSONObject(0)).getString("orderstatus"));

        JSONObject invoices = sync("syncInvoiceOrder", body("ZHONGXING", "data", JSON.parseArray(
                "[{'invoiceorderid':'I1','invoicenum':'0001'},{'invoiceorderid':'I2','invoicenum':'0002'}]")),
                ",'er_invoiceorderbill':[{'id':61,'server':'ZHONGXING','trdinvoiceid':'I1'},{'id':62,'server':'ZHONGXING','trdinvoiceid':'I2'}]");
        assertEquals("0", invoices.getJSONObject("result").getString("errno"));
        JSONArray changed = invoices.getJSONObject("storeChanges").getJSONObject("er_invoiceorderbill").getJSONArray("changed");
        assertEquals(2, changed.size());
        // The second change sets I2's invoice number to 0002, kept as text with its leading zeros.
        assertEquals("0002", changed.getJSONObject(1).getJSONObject("fields").getJSONObject("invoicenum").getString("new"));
    }

    @Test
    public void aFailureOfTheSupplierOrAMissingTenantIsAnsweredWithAnError() {
        // a settlement row without an order type fails in the supplier's conversion
        JSONObject failed = sync("syncStatement", body("ZHONGXING", "data",
                "{\"billNum\":\"JS-1\",\"operationType\":\"DOMAIR\",\"settleOrders\":[{\"orderNum\":\"ZX-1\"}]}"), "");
        // The failed conversion is answered with errno 500, and no statement header is saved.
        assertEquals("500", failed.getJSONObject("result").getString("errno"));
        assertTrue(added(failed, "er_checkingbill").isEmpty());

        JSONObject noPortal = body("ZHONGXING", "data", "{}");
        // A body without portal is answered with 500 as well.
        noPortal.remove("portal");
        assertEquals("500", sync("syncStatement", noPortal, "").getJSONObject("result").getString("errno"));

        JSONObject oldPortal = body("XIECHENG", "jsondata", "{}");
        oldPortal.put("portal", "dev");
        JSONObject old = sync("syncOrder", oldPortal, "");
        // The portal dev is refused with 500 for XIECHENG's data, and no trip log is written for
        // that call.
        assertEquals("500", old.getJSONObject("result").getString("errno"));
        assertTrue(added(old, "er_trip_log").isEmpty());
    }
    @Test
    public void aSupplierWithoutAServiceIsAnsweredWithAnError() {
        // DIDI has no er_biz_info record in the store, and its push is answered with errno 500.
        JSONObject out = sync("syncOrder", body("DIDI", "data", "{}"), "");
        assertEquals("500", out.getJSONObject("result").getString("errno"));
    }

    @Test
    public void aNumberPushedAsTheAccountIsReadAsItsText() {
        JSONObject body = body("ZHONGXING", "data", JSON.parseArray("[{'invoiceorderid':'I1','invoicenum':'0001'}]"));
        // The account is pushed as the number 1001 instead of text, and the invoice push still
        // succeeds.
        body.put("portal", 1001);
        JSONObject out = sync("syncInvoiceOrder", body, ",'er_invoiceorderbill':[{'id':61,'server':'ZHONGXING','trdinvoiceid':'I1'}]");
        assertEquals(out.toJSONString(), "0", out.getJSONObject("result").getString("errno"));
    }
}
