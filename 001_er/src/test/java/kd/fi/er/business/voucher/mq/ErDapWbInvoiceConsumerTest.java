package kd.fi.er.business.voucher.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.business.trip.task.SupplierServer;

/**
 * Vouchers written back for two public reimbursement bills whose invoices came from the invoice cloud: each bill's
 * billing pool gets a relation row to its voucher (number, type, maker, bill, period), and the message is acked.
 * The message body is the map the project publishes (bill ids to voucher ids, as Long).
 */
public class ErDapWbInvoiceConsumerTest {

    private static final String OK = "{\"errcode\":\"0000\"}";

    @Test
    public void theBillingPoolOfEachBillGetsItsVoucher() throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/runs/ErDapWbInvoiceConsumer.json")), "UTF-8"));
        JSONObject out;
        try (SupplierServer cloud = new SupplierServer()) {
            cloud.answer("/ic/token", "{\"errcode\":\"0000\",\"access_token\":\"T1\"}").answer("/m4/bill/expense/voucher/del", OK).answer("/ic/saveVoucher", OK);
            for (Object config : in.getJSONObject("store").getJSONArray("er_stdconfig")) {
                if ("invoicecloud.domain_test".equals(((JSONObject) config).getString("key"))) {
                    ((JSONObject) config).put("value", cloud.base().substring("http://".length()));
                }
            }
            out = Runner.run(ErDapWbInvoiceConsumer.class.getName(), in);
            // each voucher goes to the invoice cloud with its bill's invoices
            assertEquals(cloud.requests.toString(), 2, cloud.requests.stream().filter(r -> r.startsWith("/ic/saveVoucher")).count());
        }
        assertNull(out.toJSONString(), out.get("error"));
        assertEquals("[\"ack dap-501\"]", out.getJSONArray("acker").toJSONString());
        JSONArray rows = out.getJSONArray("sqlAfter").getJSONArray(0);
        assertEquals(rows.toJSONString(), 2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("950|PZ-088|Payment|Zhang San|21|er_publicreimbursebill|FY-021|88|2026-12-01 00:00:00", first.getString("fid") + "|"
                + first.getString("fvouchernum") + "|" + first.getString("fvouchertype") + "|" + first.getString("fvouchercreator") + "|"
                + first.getString("frelbillid") + "|" + first.getString("fentityid") + "|" + first.getString("frelbills") + "|"
                + first.getString("fvoucherid") + "|" + first.getString("fperiod"));
        assertEquals("PZ-089", rows.getJSONObject(1).getString("fvouchernum"));
    }
}
