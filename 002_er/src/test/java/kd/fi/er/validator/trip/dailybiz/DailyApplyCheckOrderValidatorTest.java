/*
 * Unaudits two stored trip applications through Runner while a local HTTP server stands in for the
 * supplier, and the server records each request as its path plus its URL-decoded body. Quota
 * queries that mention SQ-1 are answered with 120.00 used, other queries with 0, and delete calls
 * with Success. unaudit() rewrites the stored supplier address to the server's real port, puts a
 * freshly generated RSA private key into each field mapping, and sets the first er_biz_info's
 * enable flag before running the validator. The server is stopped in a finally block, so a failing
 * run does not leave it bound.
 */
package kd.fi.er.validator.trip.dailybiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.stub.runner.Runner;

public class DailyApplyCheckOrderValidatorTest {

    /**
     * Two applications unaudited with the enterprise-code supplier enabled: the supplier's quota of SQ-1 is partly
     * used, so SQ-1 cannot be unaudited; the unused quota of SQ-2 is deleted at the supplier. Both calls go through
     * the project's supplier push, which signs the request with the mapping's key.
     */
    @Test
    public void aUsedQuotaStopsTheUnauditAndAnUnusedOneIsDeleted() throws Exception {
        // A thread-safe list, because the server's handler thread adds to it while the test thread
        // reads it.
        List<String> sent = new CopyOnWriteArrayList<>();
        JSONObject result = unaudit("1", sent);
        JSONArray messages = result.getJSONArray("messages");
        // There is one message, for pk 1, since SQ-1's quota shows 120.00 used.
        assertEquals(1, messages.size());
        assertEquals(1L, messages.getJSONObject(0).getLongValue("pk"));
        assertEquals("额度已被使用，无法反审核。", messages.getJSONObject(0).getString("message"));
        assertEquals("[2]", result.getJSONArray("successPkIds").toJSONString());
        // Three requests reached the server, and the third is the delete for SQ-2, whose quota
        // showed 0 used.
        assertEquals(3, sent.size());
        // The request is the assertion text, so a failure shows what was sent; the decoded body
        // has to carry biz_content with outer_source_id SQ-2.
        assertTrue(sent.get(2), sent.get(2).startsWith("/ali/apply/delete") && sent.get(2).contains("biz_content={\"outer_source_id\":\"SQ-2\"}"));
    }

    /** With only the enterprise-code supplier enabled, its quota is still checked: the used quota of SQ-1 stops the unaudit. */
    @Test
    public void theQuotaIsCheckedWhenOnlyTheEnterpriseCodeSupplierIsEnabled() throws Exception {
        // With enable "2" the outcome is the same, the SQ-1 refusal and pk 2 passing, and the
        // recorded requests are not checked.
        JSONObject result = unaudit("2", new CopyOnWriteArrayList<>());
        assertEquals("额度已被使用，无法反审核。", result.getJSONArray("messages").getJSONObject(0).getString("message"));
        assertEquals("[2]", result.getJSONArray("successPkIds").toJSONString());
    }

    /** Unaudits the two applications of the stored input, with 差旅壹号's enable flag set to the given value. */
    private JSONObject unaudit(String chailvyihaoEnable, List<String> sent) throws Exception {
        // Port 0 lets the OS pick a free port, and 549 reads it back; the backlog of 0 leaves the
        // system default.
        HttpServer supplier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        supplier.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            IOUtils.copy(ex.getRequestBody(), body);
            // The body is URL-decoded so that asserts can match the JSON inside biz_content as
            // plain text.
            String request = ex.getRequestURI().getPath() + " " + URLDecoder.decode(body.toString("UTF-8"), "UTF-8");
            sent.add(request);
            // The reply is chosen by path: delete calls get the delete response, and everything
            // else gets a quota list whose quota_used is 120.00 only when the request mentions
            // SQ-1.
            String answer = request.startsWith("/ali/apply/delete") ? "{\"alipay_ebpp_invoice_institution_delete_response\":{\"msg\":\"Success\"}}"
                    : "{\"alipay_ebpp_invoice_expensecontrol_quota_query_response\":{\"msg\":\"Success\",\"expense_quota_info_list\":"
                            + "[{\"quota_used\":\"" + (request.contains("SQ-1") ? "120.00" : "0") + "\"}]}}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent before the body is written, and closing the stream
            // ends the exchange.
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        supplier.start();
        // The leading slash resolves the resource from the classpath root, unlike the relative
        // names in the other tests.
        try (InputStream file = getClass().getResourceAsStream("/runs/DailyApplyCheckOrderValidator.json")) {
            JSONObject in = JSON.parseObject(IOUtils.toString(file, StandardCharsets.UTF_8)
                    .replace("127.0.0.1:18934", "127.0.0.1:" + supplier.getAddress().getPort()));
            // A new 1024-bit RSA pair is made on each run; the handler does not check signatures
            // and only records the requests.
            KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
            keys.initialize(1024);
            // getEncoded gives the private key's PKCS#8 bytes, and these are put in as standard
            // Base64.
            String key = Base64.getEncoder().encodeToString(keys.generateKeyPair().getPrivate().getEncoded());
            // In each er_trip_fieldmapping, the second fieldmapentry's mapdesign receives the key.
            for (Object mapping : in.getJSONObject("store").getJSONArray("er_trip_fieldmapping")) {
                ((JSONObject) mapping).getJSONArray("fieldmapentry").getJSONObject(1).put("mapdesign", key);
            }
            // Only the first er_biz_info entry gets the given enable value.
            in.getJSONObject("store").getJSONArray("er_biz_info").getJSONObject(0).put("enable", chailvyihaoEnable);
            // The operationResult part of the Runner output is returned, with messages and
            // successPkIds.
            return Runner.run(DailyApplyCheckOrderValidator.class.getName(), in).getJSONObject("operationResult");
        } finally {
            supplier.stop(0);
        }
    }
}
