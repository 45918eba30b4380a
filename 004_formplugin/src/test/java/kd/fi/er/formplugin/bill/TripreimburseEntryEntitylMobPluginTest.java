/*
 * Tests the trip expense detail mobile plugin against a local HTTP server on a free port. Under
 * /ic/ the server answers paths ending in /token with an access token, and parses and records
 * every other request body in statusUpdates. Each test takes the plugin's input from
 * ScreenRun.input, may add H5 settings, and points the configured address at the server's port
 * before running. Assertions then compare the page the plugin opened with what the server
 * received.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripreimburseEntryEntitylMobPluginTest {

    /**
     * Created in fresh() and stopped in stop(), so each test gets its own server and port.
     */
    private HttpServer cloud;
    /**
     * Copy-on-write because the server's handler thread appends while the test thread reads.
     */
    private final List<JSONObject> statusUpdates = new CopyOnWriteArrayList<>();

    @Before
    public void fresh() throws IOException {
        EntityMetadataCache.clear();
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/ic/", ex -> {
            String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
            // Token calls are told apart by the path suffix and are not recorded, so
            // statusUpdates.get(0) is the first non-token call.
            boolean token = ex.getRequestURI().getPath().endsWith("/token");
            if (!token) {
                statusUpdates.add(JSON.parseObject(body));
            }
            byte[] answer = (token ? "{\"errcode\":\"0000\",\"access_token\":\"T1\"}" : "{\"errcode\":\"0000\"}").getBytes(StandardCharsets.UTF_8);
            // The length given is the byte count of the answer, which the client uses to read the
            // body.
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(answer);
            }
        });
        cloud.start();
    }

    @After
    public void stop() {
        cloud.stop(0);
    }

    /**
     * The detail opened from a trip card shows the chosen expense row of the chosen trip; a click on its invoice
     * number marks that row's own invoices in the cloud and opens the provider's mobile invoice list on them.
     */
    @Test
    public void invoiceNumberShowsTheRowsOwnInvoices() {
        JSONObject out = run(false);
        assertEquals("INV-C", ScreenRun.control(out, "invoicenolabel").getString("text"));
        assertEquals(9002L, ScreenRun.model(out).getLongValue("id"));
        // The first client call's first argument carries the url to open and the page description
        // as a JSON string in content.
        JSONObject message = out.getJSONObject("view").getJSONArray("clientCalls").getJSONObject(0).getJSONArray("args").getJSONObject(0);
        assertEquals(domain() + "/m/invoices", message.getString("url"));
        JSONObject page = JSON.parseObject(message.getString("content"));
        // The opened page and the status update must name the same bxd_key, tying the list to the
        // invoices that were marked.
        assertEquals(page.getString("bxd_key"), statusUpdates.get(0).getString("bxd_key"));
        // Only the chosen row's serials SN-C and SN-D are expected, and comparing sets ignores
        // their order.
        assertEquals(new HashSet<>(Arrays.asList("SN-C", "SN-D")), serials(statusUpdates.get(0)));
    }

    /** Shown as H5, the invoice list page is opened on the configured H5 address, its parameters in the address. */
    @Test
    public void h5ListCarriesItsParametersInTheAddress() {
        JSONObject out = run(true);
        String url = ScreenRun.opened(out).getJSONObject(0).getJSONObject("customParams").getString("url");
        // Only the part up to and including '?' is compared here, and the bxd_key parameter is
        // checked on the next line.
        assertEquals(domain() + "/h5/list?", url.substring(0, url.indexOf('?') + 1));
        assertEquals(true, url.contains("bxd_key=" + statusUpdates.get(0).getString("bxd_key")));
    }

    private JSONObject run(boolean h5) {
        JSONObject in = ScreenRun.input(TripreimburseEntryEntitylMobPlugin.class);
        if (h5) {
            JSONArray config = in.getJSONObject("store").getJSONArray("er_stdconfig");
            config.add(JSON.parseObject("{id:7,key:'invoicecloud.isShowInvoiceInH5',value:'true'}"));
            // The scheme is its own entry; the domain entry holds only host and port.
            config.add(JSON.parseObject("{id:8,key:'invoicecloud.httpOfIframUrl',value:'http://'}"));
            config.add(JSON.parseObject("{id:9,key:'invoicecloud.test.mobh5.domain',value:'127.0.0.1:0'}"));
            config.add(JSON.parseObject("{id:10,key:'invoicecloud.mobh5.invoicelisturl',value:'/h5/list'}"));
        }
        return ScreenRun.run(TripreimburseEntryEntitylMobPlugin.class, in.toJSONString().replace("127.0.0.1:0", domain().substring(7)));
    }

    private String domain() {
        return "http://127.0.0.1:" + cloud.getAddress().getPort();
    }

    /**
     * Collects the serialNo of each element of invoiceData; a request without that array makes
     * forEach throw NullPointerException.
     */
    private static Set<String> serials(JSONObject statusUpdate) {
        Set<String> serials = new HashSet<>();
        statusUpdate.getJSONArray("invoiceData").forEach(invoice -> serials.add(((JSONObject) invoice).getString("serialNo")));
        return serials;
    }
}
