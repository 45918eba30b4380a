/*
 * Runs the attachment upgrade task against a local HTTP server that plays the invoice cloud, then
 * checks the rows the task leaves in two freshly built tables. The server answers two paths. One
 * echoes the request's bxdKey back as the user key. The other returns one attachment for bill 1's
 * user key and an empty list for any other key. Before each test the caches are cleared and both
 * tables are dropped, recreated and seeded; the test then points the cloud configuration at the
 * server's port, runs the task and reads the marks and attachment rows back with SQL.
 */
package kd.fi.er.business.invoicecloud.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.stub.runner.Runner;

/**
 * The upgrade task copies each pending bill's attachments from the invoice cloud (a local server here) into the
 * attachment table and marks the bill: '1' with attachments, '2' without.
 */
public class TInvoiceAttachUpgradeTaskTest {

    /**
     * Shared by every test in the class: it is started once before them all and stopped once after
     * them, so its handlers keep no per-test state.
     */
    private static HttpServer cloud;

    @BeforeClass
    public static void startCloud() throws IOException {
        // Port 0 lets the system pick a free port, which the test reads back through
        // getAddress().getPort(); a backlog of 0 takes the system default.
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the user key of a bill is its bill key, so the attachment query tells the bills apart
        cloud.createContext("/m4/userkey", ex -> {
            // The request body is JSON, and its bxdKey is returned unchanged as userKey, so each
            // bill's attachment query carries that bill's own key.
            JSONObject req = JSON.parseObject(read(ex));
            reply(ex, "{\"errcode\":\"0000\",\"data\":{\"userKey\":\"" + req.getString("bxdKey") + "\"}}");
        });
        cloud.createContext("/m4/fpzs/bill-attaches", ex -> {
            String query = ex.getRequestURI().getQuery();
            // Matched on the raw query string: a userKey containing er_dailyreimbursebill_1 gets
            // the single attachment A1, and every other key gets an empty data array, which is
            // what leaves bill 2 without attachments.
            if (query.contains("userKey=er_dailyreimbursebill_1")) {
                reply(ex, "{\"errcode\":\"0000\",\"data\":[{\"serialNo\":\"A1\",\"attachmentName\":\"ticket\","
                        + "\"originalFileName\":\"ticket.pdf\",\"attachmentType\":\"2\",\"localUrl\":\"http://files/a1.pdf\","
                        + "\"gatherTime\":\"2023-01-02\"}]}");
            } else {
                reply(ex, "{\"errcode\":\"0000\",\"data\":[]}");
            }
        });
        // Both contexts are registered before start, so they are in place before any request can
        // arrive.
        cloud.start();
    }

    @AfterClass
    public static void stopCloud() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        cloud.stop(0);
    }

    @Before
    public void tables() {
        // Both caches are emptied so each run reads its configuration afresh instead of reusing
        // values cached by an earlier run.
        ThreadCache.clear();
        AppCache.clear();
        // Dropping and recreating the tables gives every test the same start: bills 1 and 2
        // pending with fisupgrade '0', bill 3 already '1', all in company 100, and no attachment
        // rows.
        sql("DROP TABLE IF EXISTS T_ER_INVATTACHHB", "DROP TABLE IF EXISTS t_er_invoiceattachinfo",
                "CREATE TABLE T_ER_INVATTACHHB (fid BIGINT, fbillno VARCHAR(50), fcostcompany BIGINT, fentityname VARCHAR(50),"
                        + " fisupgrade CHAR(1), fupgradetime TIMESTAMP)",
                "CREATE TABLE t_er_invoiceattachinfo (fid BIGINT, fentryid BIGINT, fattachno VARCHAR(50), fattachname VARCHAR(100),"
                        + " foriginalname VARCHAR(100), fattachtype VARCHAR(10), fattachurl VARCHAR(200), fgathertime TIMESTAMP,"
                        + " fattachremark VARCHAR(200))",
                "INSERT INTO T_ER_INVATTACHHB VALUES (1, 'R001', 100, 'er_dailyreimbursebill', '0', NULL),"
                        + " (2, 'R002', 100, 'er_dailyreimbursebill', '0', NULL), (3, 'R003', 100, 'er_dailyreimbursebill', '1', NULL)");
    }

    @Test
    public void pendingBillsGetTheCloudAttachmentsAndAreMarked() {
        // Host and port only; the scheme comes from the httpOfPC entry. Both the test and the
        // production domain keys point here, so whichever one the task reads reaches this server.
        String domain = "127.0.0.1:" + cloud.getAddress().getPort();
        // Single-quoted JSON, which fastjson accepts. The getCommonUserKey value must equal the
        // user key context path, and the enabled cloud configuration belongs to org 100, the
        // company of the seeded bills.
        JSONObject input = JSON.parseObject("{'kind':'task','org':100,'params':{},'store':{"
                + "'er_stdconfig':["
                + "{'id':1,'key':'invoicecloud.domain_test','value':'" + domain + "'},"
                + "{'id':2,'key':'invoicecloud.domain_prod','value':'" + domain + "'},"
                + "{'id':3,'key':'invoicecloud.httpOfPC','value':'http://'},"
                + "{'id':4,'key':'invoicecloud.getCommonUserKey','value':'/m4/userkey'}],"
                + "'bos_org':[{'id':100,'name':'org'}],"
                + "'er_bd_kdinvoicecloudcfg':[{'id':10,'org':{'@ref':'bos_org','id':100},'enable':true,"
                + "'client_id':'c1','client_secret':'s1','firmname':'F','taxregnum':'T1'}]}}");

        JSONObject out = Runner.run(TInvoiceAttachUpgradeTask.class.getName(), input);

        // The whole output is the assertion message, so a failed run shows its error and
        // everything else it returned.
        assertNull(out.toJSONString(), out.get("error"));
        // Bill 1 received an attachment and is marked '1'; bill 2's empty attachment list marks it
        // '2'.
        assertEquals("1", one("SELECT fisupgrade FROM T_ER_INVATTACHHB WHERE fid = 1"));
        assertEquals("2", one("SELECT fisupgrade FROM T_ER_INVATTACHHB WHERE fid = 2"));
        // The SQL || operator joins four columns, so one assertion checks the attachment number,
        // name, original file name and URL copied from the reply.
        assertEquals("A1|ticket|ticket.pdf|http://files/a1.pdf", one(
                "SELECT fattachno || '|' || fattachname || '|' || foriginalname || '|' || fattachurl FROM t_er_invoiceattachinfo WHERE fid = 1"));
        // COUNT is cast to text because one() reads every value as a string; a count of exactly
        // one means bills 2 and 3 added no rows.
        assertEquals("1", one("SELECT CAST(COUNT(*) AS VARCHAR) FROM t_er_invoiceattachinfo"));
    }

    /**
     * Reads the whole request body as UTF-8. read returns -1 at the end of the stream, which ends
     * the loop, and try-with-resources closes the stream afterwards.
     */
    private static String read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        // The exact byte length is sent before any of the body, and closing the response stream
        // completes the exchange.
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the statements one at a time, in the given order, on the er route, so the drops come
     * before the creates and the creates before the insert.
     */
    private static void sql(String... statements) {
        for (String s : statements) {
            DB.execute(DBRoute.of("er"), s);
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows.
     */
    private static String one(String query) {
        List<String> values = DB.query(DBRoute.of("er"), query, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        });
        return values.isEmpty() ? null : values.get(0);
    }
}
