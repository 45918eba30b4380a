/*
 * Runs the OK of the invoice confirmation form against a local HTTP server. Before the run, the
 * scenario's field mapping URL is pointed at that server. The handler records each JSON request
 * and refuses one statement code. The test then checks the payload sent for each statement, the
 * per-statement results returned to the list, and that only the accepted statement is stored as
 * confirmed.
 */
package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpServer;

import kd.fi.er.formplugin.ScreenRun;

public class InvoiceConfirmEditTest {

    /**
     * OK confirms two LY statements with invoicing through the supplier's field mapping: each request carries the
     * statement's orders, product type, its company's invoice title and the contact; the supplier accepts the first
     * and refuses the second, the first statement is stored as confirmed and both results go back to the list.
     */
    @Test
    public void okConfirmsTwoStatementsWithTheSupplier() throws Exception {
        // Thread-safe list, because the handler appends on the server thread.
        List<JSONObject> sent = new CopyOnWriteArrayList<>();
        HttpServer supplier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any path under /tc/ reaches this handler, and the mapping URL set below ends in
        // /tc/confirm.
        supplier.createContext("/tc/", ex -> {
            // The body is read whole as UTF-8 and parsed; the statement code sits under param.
            JSONObject request = JSON.parseObject(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
            sent.add(request);
            // Only statement LY202611-S gets an error code and message back; every other request
            // gets errorCode 0.
            boolean refused = "LY202611-S".equals(request.getJSONObject("param").getString("statementCode"));
            byte[] body = (refused ? "{\"errorCode\":\"1003\",\"errorMessage\":\"statement closed\"}" : "{\"errorCode\":\"0\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        supplier.start();
        try {
            // The scenario is loaded before the run so its mapping URL can take this server's
            // random port.
            JSONObject in = ScreenRun.input(InvoiceConfirmEdit.class);
            JSONObject mapping = in.getJSONObject("store").getJSONArray("er_trip_fieldmapping").getJSONObject(0);
            mapping.put("url", "http://127.0.0.1:" + supplier.getAddress().getPort() + "/tc/confirm");
            JSONObject out = ScreenRun.run(InvoiceConfirmEdit.class, in.toJSONString());

            // One request per statement, in the order the loop below expects.
            assertEquals(2, sent.size());
            for (int i = 0; i < 2; i++) {
                JSONObject param = sent.get(i).getJSONObject("param");
                assertEquals(i == 0 ? "LY202611-N" : "LY202611-S", param.getString("statementCode"));
                // Product type 2 goes with the first statement's two orders, and type 4 with the
                // second's single order.
                assertEquals(i == 0 ? 2 : 4, param.getIntValue("productTypeId"));
                assertEquals(i == 0 ? "[\"LY-T-1001\",\"LY-T-1002\"]" : "[\"LY-H-2001\"]", param.getJSONArray("billNoList").toJSONString());
                // Invoice title and taxpayer number come from each statement's own company, so the
                // two requests differ here.
                assertEquals(i == 0 ? "North Trading Co., Ltd." : "South Trading Co., Ltd.", param.getJSONObject("invoiceList").getString("invoiceTitle"));
                assertEquals(i == 0 ? "91110000MA0N000009" : "91440100MA5S000005",
                        param.getJSONObject("invoiceList").getString("taxPayerIdentifyNum"));
                // The contact phone and email are the same in both requests.
                assertEquals("13700000120", param.getJSONObject("receiverInfo").getString("phone"));
                assertEquals("wang@example.com", param.getJSONObject("receiverInfo").getString("email"));
            }
            JSONObject returned = out.getJSONObject("view").getJSONObject("returnData");
            // MapSortField sorts the keys so the string comparison does not depend on map order.
            // The accepted statement maps to success and the refused one to the server's
            // errorMessage.
            assertEquals("{\"LY202611-N\":\"success\",\"LY202611-S\":\"statement closed\"}",
                    JSON.toJSONString(returned.getJSONObject("resultmap"), SerializerFeature.MapSortField));
            // invoicemap holds one entry per statement, including the refused one.
            assertEquals(2, returned.getJSONObject("invoicemap").size());
            // Only the accepted statement, id 2001, is changed in the store, with billstatusname
            // moved to 3; the refused one stays untouched.
            JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_checkingbill").getJSONArray("changed");
            assertEquals(1, changed.size());
            assertEquals(2001L, changed.getJSONObject(0).getLongValue("id"));
            assertEquals("3", changed.getJSONObject(0).getJSONObject("fields").getJSONObject("billstatusname").getString("new"));
        } finally {
            // Frees the port at once, also when an assertion has failed.
            supplier.stop(0);
        }
    }
}
