/*
 * Runs the invoice-view plugin directly through Runner with kind 'invoiceview'. "params" maps an
 * entity name to the bill ids asked for, and "store" holds the bills. The plugin answers with an
 * array in "returned" holding one result per handled bill. The tests cover a bill that is not
 * found, a bill with no invoices, another bill type, and a full run against a local HTTP server
 * that stands in for the invoice cloud and records each request.
 */
package kd.fi.er.mservice.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
import com.sun.net.httpserver.HttpServer;

import kd.bos.stub.runner.Runner;

public class ErViewInvoicePluginTest {

    @Test
    public void eachAskedBillGetsAResultAndOtherBillTypesNone() {
        // Daily bills 1 and 2 and loan bill 5 are asked for, but only daily bill 1 exists in the
        // store.
        JSONObject in = JSON.parseObject("{'kind':'invoiceview','store':{'er_dailyreimbursebill':[{'id':1,'billno':'D1'}]},"
                + "'params':{'er_dailyreimbursebill':[1,2],'er_dailyloanbill':[5]}}");
        JSONObject out = Runner.run(ErViewInvoicePlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray results = out.getJSONArray("returned");
        // Two results: loan bill 5 gets none.
        assertEquals(2, results.size());
        // Results are read by position. The bill that is not found comes first, with success false
        // and the "bill not found" message.
        JSONObject missing = results.getJSONObject(0);
        assertEquals(2L, missing.getLongValue("billId"));
        assertFalse(missing.getBooleanValue("success"));
        assertEquals("未查询到单据信息。", missing.getString("errorMsg"));
        // Bill 1 is found but has no invoices, so it still fails, now carrying its entity id.
        JSONObject withoutInvoice = results.getJSONObject(1);
        assertEquals(1L, withoutInvoice.getLongValue("billId"));
        assertEquals("er_dailyreimbursebill", withoutInvoice.getString("entityId"));
        assertFalse(withoutInvoice.getBooleanValue("success"));
    }

    /** With the Xh invoice cloud, a bill that is not found gets only its failure result, no invoice page. */
    @Test
    public void aMissingBillOpensNoInvoicePageWithTheXhCloud() {
        // er_stdconfig switches on the Xh invoice cloud. Only the unknown bill 2 is asked for.
        JSONObject in = JSON.parseObject("{'kind':'invoiceview','store':{'er_stdconfig':[{'id':1,'key':'invoicecloud.invoicecloudxh','value':'true'}],"
                + "'er_dailyreimbursebill':[{'id':1,'billno':'D1'}]},'params':{'er_dailyreimbursebill':[2]}}");
        JSONObject out = Runner.run(ErViewInvoicePlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray results = out.getJSONArray("returned");
        // The results array is the message, so any extra entry shows up in the failure.
        assertEquals(results.toJSONString(), 1, results.size());
        assertEquals(2L, results.getJSONObject(0).getLongValue("billId"));
        assertFalse(results.getJSONObject(0).getBooleanValue("success"));
    }

    /**
     * A daily and a trip reimbursement of a company with an invoice cloud configuration: each bill's invoice serial
     * numbers are saved to the cloud under the bill's key, and each bill gets the invoice list page showing them.
     */
    @Test
    public void eachBillOpensTheInvoiceListOfItsSerialNumbers() throws Exception {
        // Each request is recorded as its path and body. A CopyOnWriteArrayList is used because
        // the handler runs on the server's thread while the test reads the list.
        List<String> sent = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read later through getAddress().
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            IOUtils.copy(ex.getRequestBody(), body);
            sent.add(ex.getRequestURI().getPath() + " " + body.toString("UTF-8"));
            // /ic/token answers with access token "T1". Every other path gets only errcode "0000".
            byte[] answer = (ex.getRequestURI().getPath().equals("/ic/token") ? "{\"errcode\":\"0000\",\"access_token\":\"T1\"}"
                    : "{\"errcode\":\"0000\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(answer);
            }
        });
        cloud.start();
        try (InputStream file = getClass().getResourceAsStream("/runs/ErViewInvoicePlugin.json")) {
            String input = IOUtils.toString(file, StandardCharsets.UTF_8).replace("127.0.0.1:18933", "127.0.0.1:" + cloud.getAddress().getPort());
            JSONObject out = Runner.run(ErViewInvoicePlugin.class.getName(), JSON.parseObject(input));
            assertNull(out.toJSONString(), out.get("error"));
            JSONArray results = out.getJSONArray("returned");
            assertEquals(2, results.size());
            // The two results are not assumed to come in any order. Bill id 1 selects the daily
            // expectations, and any other id selects the trip ones.
            for (int i = 0; i < 2; i++) {
                JSONObject result = results.getJSONObject(i);
                boolean daily = result.getLongValue("billId") == 1L;
                assertTrue(result.getBooleanValue("success"));
                assertEquals(daily ? "er_dailyreimbursebill" : "er_tripreimbursebill", result.getString("entityId"));
                JSONObject page = result.getJSONObject("formShowParameter");
                assertEquals("er_invoicecloudpage_pc", page.getString("formId"));
                JSONObject params = page.getJSONObject("customParams");
                // The daily bill expects serial numbers S11 and S12, and the trip bill expects
                // S21. billNumber is the entity name, "_" and the bill id, for example
                // er_dailyreimbursebill_1.
                assertEquals(daily ? "[\"S11\",\"S12\"]" : "[\"S21\"]", params.getString("serialNo"));
                assertEquals(daily ? "er_dailyreimbursebill_1" : "er_tripreimbursebill_2", params.getString("billNumber"));
                assertEquals(100L, params.getLongValue("invoiceOrgId"));
            }
            // At least one updateStatus request must carry the daily bill's key and both of its
            // serial numbers. The recorded requests form the message.
            assertTrue(sent.toString(), sent.stream().anyMatch(s -> s.startsWith("/ic/updateStatus") && s.contains("\"bxd_key\":\"er_dailyreimbursebill_1\"")
                    && s.contains("\"serialNo\":\"S11\"") && s.contains("\"serialNo\":\"S12\"")));
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            cloud.stop(0);
        }
    }
}
