/*
 * Tests the audit of PubBizApplyToChangeBillOp from a JSON run file. A local HTTP server stands in
 * for the attachment host, so the copied files can be checked by name, size and new URL.
 */
package kd.fi.er.opplugin.publicbiz.bill.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.stub.runner.Runner;

public class PubBizApplyToChangeBillOpTest {

    /**
     * Auditing applies the finance amounts of the apply bill, refuses the change that cuts the project below what is
     * used, and copies the other change's attachments that its source bill lacks to the source (files from a server on
     * this machine).
     */
    @Test
    public void auditCopiesTheChangesNewAttachmentsToItsSourceBill() throws Exception {
        // The path is relative to the working directory, so the test must be run from the module
        // root.
        String input = new String(Files.readAllBytes(Paths.get("src/test/resources/runs/PubBizApplyToChangeBillOp.json")), StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which the input is then pointed at.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each file body is "pdf " plus the request path, so the expected size can be computed
        // from the name alone.
        files.createContext("/att/", ex -> {
            byte[] body = ("pdf " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        files.start();
        JSONObject out;
        try {
            // The run file holds a fixed host and port, which is replaced here with the port that
            // was really bound.
            out = Runner.run(PubBizApplyToChangeBillOp.class.getName(),
                    JSON.parseObject(input.replace("127.0.0.1:37292", "127.0.0.1:" + files.getAddress().getPort())));
        } finally {
            // The server is stopped in finally, so a failing run does not leave the port open.
            files.stop(0);
        }
        assertNull(out.toJSONString(), out.get("error"));
        JSONObject result = out.getJSONObject("operationResult");
        // Bill 2 is refused, and its message is the first one.
        assertEquals("[1,3]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("变更后的申请金额3000不能小于已使用金额4500。", result.getJSONArray("messages").getJSONObject(0).getString("message"));
        JSONArray source = out.getJSONObject("attachments").getJSONArray("er_applyprojectbill|9|attachmentpanel");
        assertEquals(source.toJSONString(), 2, source.size());
        assertEquals("contract.pdf", source.getJSONObject(1).getString("name"));
        // "pdf /att/contract.pdf" is 21 bytes: "pdf " is 4 and the path is 17.
        assertEquals("pdf /att/contract.pdf".length(), source.getJSONObject(1).getIntValue("size"));
        // The copy is filed under the source bill's own path, not under the server's URL.
        assertEquals("/em/er_applyprojectbill/9/contract.pdf", source.getJSONObject(1).getString("url"));
    }
}
