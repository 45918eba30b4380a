package kd.fi.er.business.ai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.stub.runner.Runner;
import kd.fi.er.formplugin.ScreenRun;

/** The chat's invoice import runs the trip reimbursement's own import plug-in (of this part) on the bill's view. */
public class AITripReimImportInvoiceApiPluginTest {

    /**
     * Invoices picked in the chat are imported into the bill and saved with it, and the bill's card comes back with each
     * imported row's amount, which the bill form's own plug-in (configured in the input) fills from the original amount.
     */
    @Test
    public void importedInvoicesAnswerTheBillsCard() throws Exception {
        String invoice = "{\"serialNo\":\"S%d\",\"invoiceType\":\"1\",\"invoiceNo\":\"N%1$d\",\"totalAmount\":%d,\"invoiceAmount\":%d,"
                + "\"totalTaxAmount\":%d,\"invoiceDate\":\"2026-12-20\",\"buyerName\":\"Company A\",\"items\":[{\"detailAmount\":%3$d,\"taxAmount\":%4$d}]}";
        String invoices = "{\"errcode\":\"0000\",\"data\":[" + String.format(invoice, 1, 106, 100, 6) + "," + String.format(invoice, 2, 53, 50, 3) + "]}";
        HttpServer cloud = ScreenRun.invoiceCloud(invoices);
        try {
            JSONObject in = ScreenRun.input(AITripReimImportInvoiceApiPlugin.class);
            in.getJSONObject("store").getJSONArray("er_stdconfig").getJSONObject(1).put("value", "127.0.0.1:" + cloud.getAddress().getPort());
            JSONObject out = Runner.run(AITripReimImportInvoiceApiPlugin.class.getName(), in);
            JSONObject card = out.getJSONObject("returned").getJSONObject("data").getJSONObject("content").getJSONArray("cardBody").getJSONObject(0);
            assertEquals(5001, card.getIntValue("id"));
            assertEquals("client visit", card.getString("description"));
            // both invoices are imported and saved with the bill, each making its own trip expense row
            assertEquals(2, card.getJSONArray("expenseitems").size());
            // each row's amount in the bill's currency
            assertEquals("[\"¥106.00\",\"¥53.00\"]", card.getJSONArray("reimamount").toJSONString());
            JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_tripreimbursebill").getJSONArray("changed").getJSONObject(0)
                    .getJSONObject("fields");
            JSONArray invoiceRows = saved.getJSONObject("invoiceentry").getJSONArray("new");
            assertEquals("S1", invoiceRows.getJSONObject(0).getString("serialno"));
            assertEquals("N2", invoiceRows.getJSONObject(1).getString("invoiceno"));
            assertEquals(53, invoiceRows.getJSONObject(1).getIntValue("totalamount"));
            JSONObject trip = saved.getJSONObject("tripentry").getJSONArray("new").getJSONObject(0);
            JSONArray expenseRows = trip.getJSONArray("entryentity");
            assertEquals(2, expenseRows.size());
            // the trip row sums its two rows, in its own and the bill's currency
            assertEquals(159, trip.getIntValue("triporiamount"));
            assertEquals(159, trip.getIntValue("tripamount"));
            assertEquals("N1", expenseRows.getJSONObject(0).getString("invoiceno_entry"));
            assertEquals(53, expenseRows.getJSONObject(1).getIntValue("orientryamount"));
            // each invoice item row links its expense row and invoice row and keeps the item's total and tax
            JSONObject item = saved.getJSONObject("invoiceitementry").getJSONArray("new").getJSONObject(1);
            assertEquals(expenseRows.getJSONObject(1).getLongValue("id"), item.getLongValue("itementryid"));
            assertEquals(invoiceRows.getJSONObject(1).getLongValue("id"), item.getLongValue("invoiceheadentryid"));
            assertEquals(53, item.getIntValue("totalamount_item"));
            assertEquals(3, item.getIntValue("invoiceitemtaxamout"));
            assertEquals("S2", item.getString("invoiceitemserialno"));
        } finally {
            cloud.stop(0);
        }
    }
}
