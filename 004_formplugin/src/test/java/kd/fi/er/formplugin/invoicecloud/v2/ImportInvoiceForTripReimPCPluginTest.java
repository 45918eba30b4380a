/*
 * Runs the trip reimbursement PC import against a local HTTP server that answers as the invoice
 * cloud with one invoice of one lodging item line. It checks the trip expense row, the invoice row
 * and the invoice item row that links them by id.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForTripReimPCPluginTest {

    /**
     * An invoice picked in the invoice cloud for a new trip reimbursement becomes an invoice row, a trip expense row and
     * an invoice item row that links the two and keeps the item's total, tax rate, tax, goods name and serial number.
     */
    @Test
    public void pickedInvoiceMakesAnItemRowLinkingItsRows() throws Exception {
        // The server's reply: errcode "0000" and one invoice whose totalAmount 402.8 is
        // invoiceAmount 380.0 plus totalTaxAmount 22.8.
        String invoices = "{\"errcode\":\"0000\",\"data\":[{\"serialNo\":\"QD-T1\",\"invoiceType\":\"10100\",\"invoiceNo\":\"06610021\","
                + "\"invoiceDate\":\"2026-10-16\",\"totalAmount\":402.8,\"invoiceAmount\":380.0,\"totalTaxAmount\":22.8,\"buyerName\":\"Qingdao Co Ltd\","
                + "\"items\":[{\"detailAmount\":380.0,\"taxAmount\":22.8,\"taxRate\":\"0.06\",\"goodsName\":\"lodging\"}]}]}";
        HttpServer cloud = ScreenRun.invoiceCloud(invoices);
        try {
            JSONObject in = ScreenRun.input(ImportInvoiceForTripReimPCPlugin.class);
            // The second er_stdconfig record's value becomes the server's local address. The port
            // is read from the running server, not fixed.
            in.getJSONObject("store").getJSONArray("er_stdconfig").getJSONObject(1).put("value", "127.0.0.1:" + cloud.getAddress().getPort());
            JSONObject model = ScreenRun.model(ScreenRun.run(ImportInvoiceForTripReimPCPlugin.class, in.toJSONString()));
            JSONObject row = model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
            assertEquals("06610021", row.getString("invoiceno_entry"));
            JSONArray items = model.getJSONArray("invoiceitementry");
            assertEquals(1, items.size());
            JSONObject item = items.getJSONObject(0);
            assertEquals(row.getLongValue("id"), item.getLongValue("itementryid"));
            assertEquals(model.getJSONArray("invoiceentry").getJSONObject(0).getLongValue("id"), item.getLongValue("invoiceheadentryid"));
            // toPlainString compares the scale too, so "402.80" would fail. The item row takes the
            // invoice total 402.8, not the item's detailAmount 380.
            assertEquals("402.8", item.getBigDecimal("totalamount_item").toPlainString());
            assertEquals("0.06", item.getBigDecimal("invoiceitemtaxrate").toPlainString());
            assertEquals("22.8", item.getBigDecimal("invoiceitemtaxamout").toPlainString());
            assertEquals("lodging", item.getString("goodsname"));
            assertEquals("QD-T1", item.getString("invoiceitemserialno"));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges, and the finally
            // block does this even when an assertion fails.
            cloud.stop(0);
        }
    }
}
