/*
 * Calls the trip web API through the runner with a params object of service, method and data. It
 * checks the returned success flag and message, and which invoice application rows changed and to
 * what. The call helper fails on a runner error and hands back only the returned part. Tests that
 * inspect store changes call the runner directly to keep the full output.
 */
package kd.fi.er.business.trip.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The trip web API that suppliers push invoices, orders and statements to.
 */
public class TripSyncOpenApiTest {

    private static JSONObject call(String input) {
        JSONObject out = Runner.run(TripSyncOpenApi.class.getName(), JSONObject.parseObject(input));
        assertNull(out.toJSONString(), out.get("error"));
        // Only the API's own reply is returned, so callers can assert success and message
        // directly.
        return out.getJSONObject("returned");
    }

    @Test
    public void pushWithoutServiceIsRefusedNamingTheMissingKey() {
        // Without a service key the API refuses before dispatching the method and names the
        // missing key in its message.
        JSONObject result = call("{'params':{'method':'invoiceReceiveInvoke','data':{'a':1}}}");
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("商旅集成，缺少必填项:service。", result.getString("message"));
    }

    @Test
    public void pushedZteInvoiceIsWrittenToItsInvoiceApplicationAndAnsweredAsDone() {
        // Two ZHONGXING applications are stored, and only BC1 with invoice INV1 matches the pushed
        // businessCode and invoiceorderid. That one row gets the invoice number, code and tax, and
        // its status moves from "2" to "3".
        JSONObject out = Runner.run(TripSyncOpenApi.class.getName(), JSONObject.parseObject("{'store':{'er_invoiceorderbill':["
                + "{'id':1,'batchno':'BC1','server':'ZHONGXING','trdinvoiceid':'INV1','invoicestatus':'2'},"
                + "{'id':2,'batchno':'BC2','server':'ZHONGXING','trdinvoiceid':'INV2','invoicestatus':'2'}]},"
                + "'params':{'service':'ZHONGXING','method':'invoiceReceiveInvoke','data':{'businessCode':'BC1','invoiceorderid':'INV1',"
                + "'invoicenum':'N1','invoicecode':'C1','invoiceamount':106,'taxamount':6,'notaxamount':100,'invoicetaxrate':6}}}"));
        assertEquals(Boolean.TRUE, out.getJSONObject("returned").get("success"));
        assertEquals("商旅服务商推送开票信息成功。", out.getJSONObject("returned").getString("message"));
        JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_invoiceorderbill").getJSONArray("changed");
        assertEquals(1, changed.size());
        JSONObject fields = changed.getJSONObject(0).getJSONObject("fields");
        assertEquals("N1", fields.getJSONObject("invoicenum").getString("new"));
        assertEquals("C1", fields.getJSONObject("invoicecode").getString("new"));
        // The pushed taxamount 6 lands in the invoicetax field.
        assertEquals(6, fields.getJSONObject("invoicetax").getIntValue("new"));
        assertEquals("3", fields.getJSONObject("invoicestatus").getString("new"));
    }

    /** A Travel No.1 invoice with two project lines writes each line's amounts to the application row of its service item. */
    @Test
    public void pushedTravelNoOneInvoiceLinesAreWrittenToTheirRows() {
        // Both CHAILVYIHAO rows share batch PB3 and differ only in the service item after the
        // ampersand in trdinvoiceid. Project type 0 goes to the fare row and type 1 to the service
        // fee row, in the order of the changed list.
        JSONObject out = Runner.run(TripSyncOpenApi.class.getName(), JSONObject.parseObject("{'store':{'er_invoiceorderbill':["
                + "{'id':1,'batchno':'PB3','server':'CHAILVYIHAO','trdinvoiceid':'PB3-1&机票票价','invoicestatus':'2'},"
                + "{'id':2,'batchno':'PB3','server':'CHAILVYIHAO','trdinvoiceid':'PB3-1&机票服务费','invoicestatus':'2'}]},"
                + "'params':{'service':'CHAILVYIHAO','method':'invoiceReceiveInvoke','data':{'businessCode':'PB3','imageType':'invoice',"
                + "'imageInfo':[{'invoiceNum':'N3','invoiceCode':'C3','invoiceProjects':["
                + "{'taxRate':0.09,'amountWithOutTax':917.43,'taxAmount':82.57,'projectType':0},"
                + "{'taxRate':0.06,'amountWithOutTax':18.87,'taxAmount':1.13,'projectType':1}]}]}}}"));
        assertEquals("商旅服务商推送开票信息成功。", out.getJSONObject("returned").getString("message"));
        JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_invoiceorderbill").getJSONArray("changed");
        assertEquals(2, changed.size());
        JSONObject fare = changed.getJSONObject(0).getJSONObject("fields");
        JSONObject fee = changed.getJSONObject(1).getJSONObject("fields");
        // The fare line's 917.43 net amount and 82.57 tax are written as given.
        assertEquals("917.43", fare.getJSONObject("invoiceamount").getString("new"));
        assertEquals("82.57", fare.getJSONObject("invoicetax").getString("new"));
        assertEquals("18.87", fee.getJSONObject("invoiceamount").getString("new"));
        // A pushed rate of 0.06 is stored as the whole percentage 6.
        assertEquals(6, fee.getJSONObject("invoicetaxrate").getIntValue("new"));
        // The invoice number from the image info reaches every line, not only the first.
        assertEquals("N3", fee.getJSONObject("invoicenum").getString("new"));
    }

    /** A pushed Travel No.1 hotel invoice line goes to the application row of its hotel service item. */
    @Test
    public void pushedTravelNoOneHotelInvoiceLineIsWrittenToItsRow() {
        // One stored row for the hotel room item, and a single project of type 4, which must be
        // written to it.
        JSONObject out = Runner.run(TripSyncOpenApi.class.getName(), JSONObject.parseObject("{'store':{'er_invoiceorderbill':["
                + "{'id':1,'batchno':'PB4','server':'CHAILVYIHAO','trdinvoiceid':'PB4-3&酒店房费','invoicestatus':'2'}]},"
                + "'params':{'service':'CHAILVYIHAO','method':'invoiceReceiveInvoke','data':{'businessCode':'PB4','imageType':'invoice',"
                + "'imageInfo':[{'invoiceNum':'N4','invoiceCode':'C4','invoiceProjects':["
                + "{'taxRate':0.06,'amountWithOutTax':377.36,'taxAmount':22.64,'projectType':4}]}]}}}"));
        assertEquals("商旅服务商推送开票信息成功。", out.getJSONObject("returned").getString("message"));
        JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_invoiceorderbill").getJSONArray("changed");
        assertEquals("377.36", changed.getJSONObject(0).getJSONObject("fields").getJSONObject("invoiceamount").getString("new"));
    }

    @Test
    public void pushedInvoiceWithoutItsApplicationIsRefused() {
        // Nothing is stored, so businessCode NONE matches no application, and the refusal quotes
        // that code back.
        JSONObject result = call("{'params':{'service':'ZHONGXING','method':'invoiceReceiveInvoke','data':{'businessCode':'NONE'}}}");
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("商旅集成，不存在对应的开票申请单，请确认数据正确性。当前业务编号：“NONE”。", result.getString("message"));
    }
}
