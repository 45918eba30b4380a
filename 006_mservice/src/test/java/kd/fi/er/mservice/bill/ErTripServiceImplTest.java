/*
 * Drives the trip service through the runner with a seeded store and checks what it saves or asks
 * for. Pushed train orders must land in er_trainbill with their values and the supplier's number.
 * Statements must take their happening day, at midnight, from the batch number. A first scheduled
 * order pull against a local HTTP server must ask for orders from one month back. The helpers
 * build the microservice input, run it, assert there is no error, and return the output or the
 * added rows.
 */
package kd.fi.er.mservice.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/** Orders and statements pushed by a supplier are handed to the supplier's service and saved with their values. */
public class ErTripServiceImplTest {

    /**
     * The two supplier records let the service resolve the supplier named by the param. The rows
     * added for the given entity are returned. An entity with no changes makes the chained getters
     * fail.
     */
    private static JSONArray added(String method, String data, String entity) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','service':'ITripService','store':{'er_biz_info':"
                + "[{'id':11,'number':'XIECHENG','name':'携程商旅'},{'id':12,'number':'ZHONGXING','name':'中兴商旅'}]}}");
        in.put("method", method);
        JSONObject param = new JSONObject();
        param.put("service", "ETripService");
        param.put("data", data);
        JSONArray args = new JSONArray();
        args.add(param);
        in.put("args", args);
        JSONObject out = Runner.run(ErTripServiceImpl.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONObject("storeChanges").getJSONObject(entity).getJSONArray("added");
    }

    /**
     * Values are spliced in unescaped, so arguments must not contain quotes. The amount goes in as
     * a bare JSON number.
     */
    private static String order(String num, String traveler, String from, String to, String depart, String seat, String amount) {
        return "{\"orderNum\":\"" + num + "\",\"orderType\":\"O\",\"productType\":\"1\",\"orderNatrue\":\"1\",\"passegername\":\"" + traveler
                + "\",\"departCity\":\"" + from + "\",\"arriveCity\":\"" + to + "\",\"departTime\":\"" + depart + "\",\"trainseat\":\"" + seat
                + "\",\"totalAmount\":" + amount + ",\"oaBillNum\":\"SQ-31\"}";
    }

    @Test
    public void pushedTrainOrdersAreSavedWithTheirValues() {
        JSONArray orders = added("synOrderFromTrip", "{\"operationType\":\"TRAIN\",\"orders\":["
                + order("ZX-T-1", "Zhou Jie", "Nanjing", "Hefei", "2025-03-03 07:45:00", "2nd class", "126.5") + ","
                + order("ZX-T-2", "Wu Di", "Hefei", "Nanjing", "2025-03-05 17:10:00", "1st class", "203") + "]}", "er_trainbill");
        assertEquals(2, orders.size());
        // The order of added rows is not fixed, so the first order is picked by its number.
        JSONObject first = "ZX-T-1".equals(orders.getJSONObject(0).getString("ordernum")) ? orders.getJSONObject(0) : orders.getJSONObject(1);
        // One joined string shows every field in a single failure message. stripTrailingZeros
        // makes a stored scale such as 126.50 still read 126.5. The last part is the number of the
        // supplier record for the pushed service.
        assertEquals("Zhou Jie Nanjing Hefei 2025-03-03 07:45:00 2nd class 126.5 SQ-31 ZHONGXING", first.getString("passegername") + " "
                + first.getString("departcity") + " " + first.getString("arrivecity") + " " + first.getString("departtime") + " "
                + first.getString("trainseat") + " " + first.getBigDecimal("totalamount").stripTrailingZeros().toPlainString() + " "
                + first.getString("oabillnum") + " " + first.getString("server"));
    }

    private static JSONObject run(String method, JSONObject param, String store) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','service':'ITripService','store':" + store + "}");
        in.put("method", method);
        JSONArray args = new JSONArray();
        args.add(param);
        in.put("args", args);
        JSONObject out = Runner.run(ErTripServiceImpl.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out;
    }

    /** Ctrip statements pushed with the period taken from the batch number ('ttrip_period_value' off). */
    private static JSONObject ctripStatement(String businessType, String statement) {
        JSONObject param = new JSONObject();
        param.put("service", "CTripService");
        param.put("businessType", businessType);
        param.put("jsondata", statement);
        // With ttrip_period_value off, the period comes from the batch number, as the comment
        // above says.
        return run("synSettlementsFromTrip", param, "{'er_biz_info':[{'id':11,'number':'XIECHENG','name':'携程商旅','enable':'1'}],"
                + "'er_tripsync_setting':[{'id':1,'number':'ttrip_period_value','value':'false'}]}");
    }

    /** A car statement whose batch number ends in a date happens at the start of that day, whatever the hour of the run. */
    @Test
    public void ctripCarStatementHappensAtMidnightOfTheBatchDay() {
        // The batch number, create time and order date all fall on different days, so the
        // assertion shows which one sets happenddate.
        JSONObject out = ctripStatement("CAR", "{'CarOrderAccountSettlementList':[{'CarSettlementDetailList':[{'SettlementBaseInfo':"
                + "{'ProductType':4,'SelType':'M','BatchNo':'B_20250301','CreateTime':'2025-03-05 14:30:00','RealAmountHasPost':35.5},"
                + "'OrderDetail':{'OrderBaseInfo':{'OrderID':'C-1','UserName':'Li','OrderDate':'2025-02-20 09:00:00'}}}]}]}");
        JSONObject detail = out.getJSONObject("storeChanges").getJSONObject("er_vehiclecheckingbill").getJSONArray("added").getJSONObject(0);
        assertEquals("2025-03-01 00:00:00", detail.getString("happenddate"));
    }

    /** A Ctrip ticket (order type 1) settled without a post service fee keeps its amount and the batch day at midnight. */
    @Test
    public void ctripTicketStatementWithoutPostServiceFeeIsSaved() {
        JSONObject out = ctripStatement("PLANE", "{'FlightOrderAccountSettlementList':[{'OrderSettlementList':[{'OrderSettlementBaseInfo':"
                + "{'OrderID':'P-1','OrderType':1,'AccCheckBatchNo':'B_20250301','CreateTime':'2025-03-05 14:30:00.000','Amount':800},"
                + "'OrderBaseInfo':{'OrderDate':'2025-02-20 09:00:00.000'},'OrderPassengerInfo':{'PassengerName':'Li','TicketNo':'781-1'}}]}]}");
        JSONObject detail = out.getJSONObject("storeChanges").getJSONObject("er_planecheckingbill").getJSONArray("added").getJSONObject(0);
        assertEquals("2025-03-01 00:00:00", detail.getString("happenddate"));
        // compareTo ignores scale, so a stored 800.00 equals 800.
        assertEquals(0, new java.math.BigDecimal("800").compareTo(detail.getBigDecimal("totalamount")));
    }

    /** The first scheduled DiDi order pull, with no stamp stored yet, asks DiDi for the orders since last month. */
    @Test
    public void firstDiDiOrderPullAsksForTheOrdersSinceLastMonth() throws Exception {
        // The handler runs on the server's thread while the test reads the list afterwards, so a
        // thread-safe list is used.
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port. That port is then written into the api
        // url setting.
        com.sun.net.httpserver.HttpServer didi = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        didi.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery());
            // Only the token is answered: the orders asked for are what this test looks at.
            byte[] body = (ex.getRequestURI().getPath().endsWith("/authorize") ? "{\"access_token\":\"tok-1\"}" : "")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // A length of -1 sends headers with no body. Requests other than the token request get
            // an empty answer.
            ex.sendResponseHeaders(java.net.HttpURLConnection.HTTP_OK, body.length == 0 ? -1 : body.length);
            try (java.io.OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        didi.start();
        try {
            JSONObject param = new JSONObject();
            param.put("service", "DiDiTripService");
            // The settings hold no last-pull stamp, so this run is the first pull.
            run("synOrderFromTrip", param, "{'er_biz_info':[{'id':5,'number':'DIDI','name':'滴滴','enable':'1','appkey':'k','appsecurity':'s',"
                    + "'reservedfield1':'sk'}],'er_tripsync_setting':[{'id':1,'number':'didi_api_url','value':'http://127.0.0.1:"
                    + didi.getAddress().getPort() + "'}]}");
        } finally {
            // Stopping in finally frees the port even when the run fails.
            didi.stop(0);
        }
        java.util.Calendar since = java.util.Calendar.getInstance();
        // The expected start is one month back and then one hour earlier. Near midnight, the hour
        // shift moves the expected day to the day before.
        since.set(java.util.Calendar.MONTH, since.get(java.util.Calendar.MONTH) - 1);
        since.add(java.util.Calendar.HOUR_OF_DAY, -1);
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(since.getTime());
        // If no order request was made, the assertion message lists every request that was
        // received.
        String orders = asked.stream().filter(a -> a.startsWith("/river/Order/get")).findFirst().orElse("none: " + asked);
        assertTrue(orders, orders.contains("start_time=" + day));
    }
}
