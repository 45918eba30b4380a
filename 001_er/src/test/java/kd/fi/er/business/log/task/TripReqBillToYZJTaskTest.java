/*
 * Starts a fresh local HTTP server for each test. The server records every JSON request on the
 * trip sync path and answers according to the request's formInstId: a failure with a message for
 * REQ1, a non-JSON body for BROKEN, and success for anything else. Each test points the yzj
 * configuration at that server and runs the task over a store of trip requests and entries. It
 * then checks which requests reached the server and the synstate and failmessage each record ends
 * with. The first test mixes pending, failed and already sent records and merges overlapping
 * entries; the second gets a reply that is not JSON.
 */
package kd.fi.er.business.log.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.runner.Runner;

/**
 * The task sends the pending trip request records to the cloud hub (a local server here), one request per record:
 * an accepted record becomes "yes", a rejected one "fail" with the hub's message, and the later records of a
 * rejected document are left for the next run.
 */
public class TripReqBillToYZJTaskTest {

    /**
     * Created anew for each test, so each test gets its own port.
     */
    private HttpServer hub;
    /**
     * Written by the server's handler thread and read by the test thread, hence the synchronized
     * add. JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<JSONObject> received = new ArrayList<>();

    @Before
    public void startHub() throws IOException {
        hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so a request sent anywhere else is never recorded.
        hub.createContext("/gateway/smartatt-core/v2/thirdflow/travel/syncUpdate", ex -> {
            JSONObject req;
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                req = JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            }
            // Recorded before the reply is chosen, so a request counts as received even when its
            // reply is a failure.
            synchronized (received) {
                received.add(req);
            }
            String doc = req.getJSONObject("formInfo").getString("formInstId");
            // REQ1 gets success "false" with errorMsg "no such person"; BROKEN gets plain text
            // that is not JSON; any other document gets success "true".
            String body = "REQ1".equals(doc) ? "{\"success\":\"false\",\"errorCode\":1,\"errorMsg\":\"no such person\"}"
                    : "BROKEN".equals(doc) ? "gateway timeout"
                    : "{\"success\":\"true\",\"errorCode\":0}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        hub.start();
    }

    @After
    public void stopHub() {
        hub.stop(0);
    }

    @Test
    public void acceptedRecordsAreMarkedAndARejectedDocumentStops() {
        // Unlike the other settings, this domain carries the scheme.
        String domain = "http://127.0.0.1:" + hub.getAddress().getPort();
        // Records 1 and 2 of REQ1 are pending, record 3 of REQ2 is in 'fail', and record 4 of REQ3
        // is already 'yes'. Entries 11 and 12 are both in Shenzhen and overlap on 2024-03-02 and
        // 2024-03-03; entry 13 is in Beijing. Record 3 lists all three entries.
        JSONObject input = JSON.parseObject("{'kind':'task','params':{},'store':{"
                + "'er_stdconfig':[{'id':1,'key':'yzj.domain','value':'" + domain + "'},"
                + "{'id':2,'key':'yzj.eid','value':'E1'},{'id':3,'key':'yzj.accesstoken','value':'TOKEN'}],"
                + "'er_syntripentry':[{'id':11,'cityname':'Shenzhen','startdate':'2024-03-01','enddate':'2024-03-03'},"
                + "{'id':12,'cityname':'Shenzhen','startdate':'2024-03-02','enddate':'2024-03-05'},"
                + "{'id':13,'cityname':'Beijing','startdate':'2024-04-01','enddate':'2024-04-02'}],"
                + "'er_syntripreq':["
                + "{'id':1,'datano':'REQ1','travelerid':'u1','optype':'ADD','synstate':'no','createtime':'2024-02-01 10:00','entryid':'13'},"
                + "{'id':2,'datano':'REQ1','travelerid':'u1','optype':'UPDATE','synstate':'no','createtime':'2024-02-02 10:00','entryid':'13'},"
                + "{'id':3,'datano':'REQ2','travelerid':'u2','optype':'ADD','synstate':'fail','createtime':'2024-02-01 09:00','entryid':'11,12,13'},"
                + "{'id':4,'datano':'REQ3','travelerid':'u3','optype':'ADD','synstate':'yes','createtime':'2024-02-01 09:00','entryid':'13'}]}}");

        // the configuration is read through the app cache
        kd.bos.entity.cache.AppCache.clear();
        JSONObject out = Runner.run(TripReqBillToYZJTask.class.getName(), input);

        // The whole output is the message, so a failed run shows its error.
        assertNull(out.toJSONString(), out.get("error"));
        // Record 1, the earlier REQ1 record by createtime, is rejected and keeps the server's
        // errorMsg.
        assertEquals("fail", state(1));
        assertEquals("no such person", load(1).getString("failmessage"));
        // Record 2 stays pending because an earlier record of the same document was rejected.
        assertEquals("no", state(2));
        // Record 3 was in 'fail' and is sent again; record 4 was already 'yes' and keeps that
        // state.
        assertEquals("yes", state(3));
        assertEquals("yes", state(4));
        // REQ2 first, then the first REQ1 record; the overlapping entries of REQ2 are sent as one range, each range
        // with its own city
        assertEquals(2, received.size());
        // REQ2's record has a createtime of 09:00, earlier than both REQ1 records.
        JSONObject req2 = received.get(0);
        assertEquals("REQ2", req2.getJSONObject("formInfo").getString("formInstId"));
        JSONArray ranges = req2.getJSONObject("data").getJSONArray("list");
        // Entries 11 (03-01 to 03-03) and 12 (03-02 to 03-05) merge into one Shenzhen range, and
        // entry 13 gives the Beijing range, two ranges in all.
        assertEquals(2, ranges.size());
        assertEquals("Shenzhen", ranges.getJSONObject(0).getString("address"));
        assertEquals("Beijing", ranges.getJSONObject(1).getString("address"));
    }

    @Test
    public void aFailedRequestStopsTheLaterRecordsOfItsDocument() {
        String domain = "http://127.0.0.1:" + hub.getAddress().getPort();
        // Both records belong to BROKEN, whose reply is not JSON, and entry 13 is the only entry
        // in the store.
        JSONObject input = JSON.parseObject("{'kind':'task','params':{},'store':{"
                + "'er_stdconfig':[{'id':1,'key':'yzj.domain','value':'" + domain + "'},"
                + "{'id':2,'key':'yzj.eid','value':'E1'},{'id':3,'key':'yzj.accesstoken','value':'TOKEN'}],"
                + "'er_syntripentry':[{'id':13,'cityname':'Beijing','startdate':'2024-04-01','enddate':'2024-04-02'}],"
                + "'er_syntripreq':["
                + "{'id':1,'datano':'BROKEN','travelerid':'u1','optype':'ADD','synstate':'no','createtime':'2024-02-01 10:00','entryid':'13'},"
                + "{'id':2,'datano':'BROKEN','travelerid':'u1','optype':'UPDATE','synstate':'no','createtime':'2024-02-02 10:00','entryid':'13'}]}}");

        kd.bos.entity.cache.AppCache.clear();
        JSONObject out = Runner.run(TripReqBillToYZJTask.class.getName(), input);

        assertNull(out.toJSONString(), out.get("error"));
        // the first record's request fails; the later record of that document is not sent in this run
        assertEquals(1, received.size());
        assertEquals("no", state(2));
        // Record 2 was never sent, so it carries no failure message.
        assertNull(load(2).getString("failmessage"));
    }

    /**
     * Loads one er_syntripreq record by id through the business data service, so the test sees the
     * state the task saved.
     */
    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "er_syntripreq");
    }

    /**
     * The saved sync state of one record, which is 'no', 'yes' or 'fail' in these tests.
     */
    private static String state(long id) {
        return load(id).getString("synstate");
    }
}
