/*
 * Drives the form that fetches a supplier's monthly statement. One test checks that choosing a
 * period-based server swaps the date field for a required period field. Two tests press OK while a
 * local HTTP server from startSupplier answers the token and statement queries. The scenario's
 * er_biz_info record holds that server's base URL in reservedfield2, and detail builds the
 * consumption rows it returns. The header and row records saved by the plugin are then read back
 * from the storeChanges part of the result.
 */
package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.fi.er.formplugin.ScreenRun;

public class GetCheckingBillPluginTest {

    /** Choosing the new Meituan supplier swaps the period date for the required period field. */
    @Test
    public void meituanAsksForAPeriodInsteadOfADate() {
        // The three declared controls are the ones whose visibility and required flag the
        // assertions read back.
        JSONObject out = ScreenRun.run(GetCheckingBillPlugin.class, "{user:{id:2}, org:1, store:{bos_org:[{id:1}]},"
                + " bill:{entity:'er_getcheckingbill', controls:{perioddate:'FieldEdit', period:'FieldEdit', settlemain:'BasedataEdit'}},"
                + " events:[{type:'setValue', field:'server', value:'MEITUAN_NEW'}]}");
        // Visibility and the required flag move together: the period date becomes hidden and
        // optional, and the period field becomes shown and required.
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).getBoolean("perioddate"));
        assertEquals(Boolean.TRUE, ScreenRun.visible(out).getBoolean("period"));
        assertEquals(Boolean.FALSE, ScreenRun.control(out, "perioddate").getBoolean("mustInput"));
        assertEquals(Boolean.TRUE, ScreenRun.control(out, "period").getBoolean("mustInput"));
    }

    /** A Travel No.1 server on 127.0.0.1 that gives a token and the statement, and records each path asked for. */
    private static HttpServer startSupplier(String statement, List<String> requests) throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort(), and a backlog of 0 takes the system default.
        HttpServer supplier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context under /api/ catches every request path, and the handler branches on how
        // the path ends.
        supplier.createContext("/api/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Each path is recorded before any answer is sent, so a test can see every endpoint
            // that was hit, including unexpected ones.
            requests.add(path);
            // A path ending in /token gets a token payload, one ending in /checking/query gets the
            // statement passed in, and any other path gets an empty JSON object.
            byte[] answer = (path.endsWith("/token") ? "{'errmsg':'成功','data':{'access_token':'TK'}}"
                    : path.endsWith("/checking/query") ? statement : "{}").getBytes(StandardCharsets.UTF_8);
            // The fixed length sent here must match the bytes written below, or the exchange
            // fails.
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
            // Closing the body stream ends the exchange, and try-with-resources closes it even if
            // the write throws.
            try (OutputStream os = ex.getResponseBody()) {
                os.write(answer);
            }
        });
        // The server answers on its own thread, so the plugin's blocking HTTP calls get replies
        // while the test thread waits inside ScreenRun.run.
        supplier.start();
        return supplier;
    }

    /**
     * Builds one consumption detail as a JSON fragment with product type fixed at 3. The order,
     * amount, hotel, city and day vary per call. The one user string fills the passenger and
     * order-user staff number and name fields, which is how a saved row ends up with the id of the
     * bos_user holding that number.
     */
    private static String detail(String order, int money, String user, String hotel, String city, String day) {
        return "{'productType':'3','orderId':'" + order + "','orderMoney':" + money + ",'payType':'1','travelType':'1','payStateName':'已离店',"
                + "'passengerOutStaffNo':'" + user + "','passengersName':'" + user + "','orderUserOutStaffNo':'" + user + "','orderUserName':'"
                + user + "','shiftNo':'" + hotel + "','arriveAddress':'" + city + "','travelTime':'2026-11-" + day + " 14:00:00',"
                + "'arriveTime':'2026-11-" + day + " 18:00:00','tradeTime':'2026-11-" + day + " 10:00:00'}";
    }

    /** OK on a new form pulls the month's statement from the Travel No.1 server and saves its header and hotel rows. */
    @Test
    public void okSavesTheStatementOfTheMonthFromTheSupplier() throws IOException {
        // A CopyOnWriteArrayList is used because the handler adds to it on the server thread while
        // the test thread reads it.
        List<String> requests = new CopyOnWriteArrayList<>();
        // The statement owes 980 in total over two hotel rows of 560 and 420, one for user U120
        // and one for U121.
        String statement = "{'errcode':'0','data':[{'billNo':'ZD-2611','billPeriod':'2026-11-01','debtMoney':980,'relationConsumptionDetails':["
                + detail("H-501", 560, "U120", "Lakeside Inn", "Hangzhou", "03") + ","
                + detail("H-502", 420, "U121", "Harbour Hotel", "Ningbo", "10") + "]}]}";
        // The server starts before the scenario is built, because the scenario embeds its port.
        HttpServer supplier = startSupplier(statement, requests);
        try {
            // The er_biz_info number matches the server value set by the first event, and the
            // users' numbers U120 and U121 match the staff numbers in the detail rows. The events
            // then set product type 0 and a period date and click OK.
            JSONObject out = ScreenRun.run(GetCheckingBillPlugin.class, "{user:{id:120}, org:9, store:{bos_org:[{id:9, number:'N01'}],"
                    + " bos_user:[{id:120, number:'U120'},{id:121, number:'U121'}], er_biz_info:[{id:3, number:'CHAILVYIHAO', enable:'1',"
                    + " appkey:'k', appsecurity:'s', reservedfield2:'http://127.0.0.1:" + supplier.getAddress().getPort() + "'}]},"
                    + " bill:{entity:'er_getcheckingbill', controls:{perioddate:'FieldEdit', period:'FieldEdit', settlemain:'BasedataEdit', btnok:'Button'}},"
                    + " events:[{type:'setValue', field:'server', value:'CHAILVYIHAO'}, {type:'setValue', field:'producttype', value:'0'},"
                    + " {type:'setValue', field:'perioddate', value:'2026-11-01'}, {type:'click', key:'btnok'}]}");
            assertEquals(Boolean.TRUE, out.getJSONObject("view").getJSONObject("returnData").getBoolean("isSuccess"));
            // The recorded paths serve as the failure message, so a missed statement query shows
            // what was requested instead.
            assertTrue(requests.toString(), requests.contains("/api/checking/query"));
            // The expected number joins the supplier's bill number and the rows' product type:
            // ZD-2611 with type 3 gives ZD-2611-3. The expected settlement amount 980 is the
            // statement's debtMoney.
            JSONObject header = out.getJSONObject("storeChanges").getJSONObject("er_checkingbill").getJSONArray("added").getJSONObject(0);
            assertEquals("ZD-2611-3 CHAILVYIHAO 980 er_hotelcheckingbill", header.getString("billnum") + " " + header.getString("server") + " "
                    + header.getIntValue("settlementamount") + " " + header.getString("formid"));
            // The order of the saved rows is not fixed, so the row to check is picked by its
            // ordernum.
            JSONArray rows = out.getJSONObject("storeChanges").getJSONObject("er_hotelcheckingbill").getJSONArray("added");
            assertEquals(2, rows.size());
            // ordernum joins orderId and staff number, so H-501 and U120 give H-501-U120.
            JSONObject first = "H-501-U120".equals(rows.getJSONObject(0).getString("ordernum")) ? rows.getJSONObject(0) : rows.getJSONObject(1);
            // The expected row takes shiftNo as hotel name, arriveAddress as city and travelTime
            // as check-in, carries the header number ZD-2611-3, and gets sourcebookedid 120, the
            // user whose number is U120.
            assertEquals("Lakeside Inn Hangzhou U120 560 2026-11-03 14:00:00 ZD-2611-3 120", first.getString("hotelname") + " "
                    + first.getString("cityname") + " " + first.getString("travelername") + " " + first.getIntValue("settlementamount") + " "
                    + first.getString("checkindate") + " " + first.getString("checkingbillnum") + " " + first.getLong("sourcebookedid"));
        } finally {
            // stop(0) shuts the server down at once, freeing the port whether the assertions
            // passed or not.
            supplier.stop(0);
        }
    }

    /** Product type meal (8) asks for products 11 and 15 and saves the meal rows that come back. */
    @Test
    public void mealProductTypeSavesTheMealRowsOfTheStatement() throws IOException {
        // The single detail is switched to product type 11, one of the two product codes that meal
        // type 8 asks for.
        String statement = "{'errcode':'0','data':[{'billNo':'ZD-2612','billPeriod':'2026-11-01','debtMoney':88,'relationConsumptionDetails':["
                + detail("M-601", 88, "U120", "Noodle House", "Hangzhou", "05").replace("'productType':'3'", "'productType':'11'") + "]}]}";
        // This test checks no request paths, so the list is never read.
        HttpServer supplier = startSupplier(statement, new CopyOnWriteArrayList<>());
        try {
            // Same setup as the hotel case except product type 8 and a single user.
            JSONObject out = ScreenRun.run(GetCheckingBillPlugin.class, "{user:{id:120}, org:9, store:{bos_org:[{id:9, number:'N01'}],"
                    + " bos_user:[{id:120, number:'U120'}], er_biz_info:[{id:3, number:'CHAILVYIHAO', enable:'1',"
                    + " appkey:'k', appsecurity:'s', reservedfield2:'http://127.0.0.1:" + supplier.getAddress().getPort() + "'}]},"
                    + " bill:{entity:'er_getcheckingbill', controls:{perioddate:'FieldEdit', period:'FieldEdit', settlemain:'BasedataEdit', btnok:'Button'}},"
                    + " events:[{type:'setValue', field:'server', value:'CHAILVYIHAO'}, {type:'setValue', field:'producttype', value:'8'},"
                    + " {type:'setValue', field:'perioddate', value:'2026-11-01'}, {type:'click', key:'btnok'}]}");
            // Expected: header ZD-2612-11 carrying the meal form id, and exactly one saved meal
            // row.
            JSONObject header = out.getJSONObject("storeChanges").getJSONObject("er_checkingbill").getJSONArray("added").getJSONObject(0);
            assertEquals("ZD-2612-11 er_mealcheckingbill 1", header.getString("billnum") + " " + header.getString("formid") + " "
                    + out.getJSONObject("storeChanges").getJSONObject("er_mealcheckingbill").getJSONArray("added").size());
        } finally {
            supplier.stop(0);
        }
    }
}
