/*
 * Starts a JDK HTTP server on a free loopback port and points the invoice cloud settings in
 * er_stdconfig at it, so DelAction.execute makes real HTTP calls to it. The token handler numbers
 * each token it issues (T1, T2, ...). The delete handler records each query string and refuses
 * only the first call. Store and caches are cleared before each test, so a token cached in one
 * test is not seen by the next.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.stub.runner.JsonData;

/**
 * A call to the invoice cloud that is refused for an expired token (errcode 1300, responseCode 403) is made once
 * more with a new token; the second answer is returned whatever it says.
 */
public class AbstractActionTest {

    /**
     * Started in setUp and stopped in tearDown for each test.
     */
    private HttpServer cloud;
    /**
     * Counts token requests; its value after incrementing is also the issued token's suffix.
     */
    private final AtomicInteger tokens = new AtomicInteger();
    /**
     * Handlers run on the server's threads while the test reads on its own, hence a thread-safe
     * list.
     */
    private final List<String> delCalls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        ThreadCache.clear();
        AppCache.clear();
        MemoryStore.clear();
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/api/token", ex -> reply(ex, "{\"errcode\":\"0000\",\"access_token\":\"T" + tokens.incrementAndGet() + "\"}"));
        cloud.createContext("/api/del", ex -> {
            delCalls.add(ex.getRequestURI().getQuery());
            // The size is read after the add, so the first call sees 1 and gets the expired-token
            // refusal; later calls succeed.
            reply(ex, delCalls.size() == 1 ? "{\"errcode\":\"1300\",\"responseCode\":403}"
                    : "{\"errcode\":\"0000\",\"responseCode\":200,\"description\":\"ok\"}");
        });
        cloud.start();
        String domain = "127.0.0.1:" + cloud.getAddress().getPort();
        // Test and prod domains point at the same server, so whichever the action picks reaches
        // it. Org 100's enabled cloud config supplies the client credentials.
        JsonData.loadStore(JSON.parseObject("{'er_stdconfig':["
                + "{'id':1,'key':'invoicecloud.domain_test','value':'" + domain + "'},"
                + "{'id':2,'key':'invoicecloud.domain_prod','value':'" + domain + "'},"
                + "{'id':3,'key':'invoicecloud.httpOfPC','value':'http://'},"
                + "{'id':4,'key':'invoicecloud.tokenAction','value':'/api/token'},"
                + "{'id':5,'key':'invoicecloud.delAction','value':'/api/del'}],"
                + "'bos_org':[{'id':100,'name':'org'}],"
                + "'er_bd_kdinvoicecloudcfg':[{'id':10,'org':{'@ref':'bos_org','id':100},'enable':true,"
                + "'client_id':'c1','client_secret':'s1','firmname':'F','taxregnum':'T1'}]}"));
    }

    @After
    public void tearDown() {
        cloud.stop(0);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallMadeAgain() {
        // T1 is refused, a new token T2 is fetched, and the retry with T2 succeeds, so the
        // returned errcode is 0000.
        String response = new DelAction(100L, "{\"billNumber\":\"er_dailyreimbursebill_1\"}").execute();

        assertEquals("0000", JSONObject.parseObject(response).getString("errcode"));
        assertEquals(2, delCalls.size());
        assertEquals(true, delCalls.get(0).contains("access_token=T1"));
        assertEquals(true, delCalls.get(1).contains("access_token=T2"));
    }

    @Test
    public void aFetchedTokenIsCachedForTheNextCall() {
        new DelAction(100L, "{\"billNumber\":\"er_dailyreimbursebill_1\"}").execute();
        new DelAction(100L, "{\"billNumber\":\"er_dailyreimbursebill_2\"}").execute();

        // Two deletes from the first call plus one from the second. Only two tokens were fetched,
        // so the second call reused the cached T2.
        assertEquals(3, delCalls.size());
        assertEquals(true, delCalls.get(2).contains("access_token=T2"));
        assertEquals(2, tokens.get());
    }

    /**
     * The length comes from the UTF-8 bytes, not the string, so Content-Length matches the body;
     * closing the stream ends the exchange.
     */
    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
