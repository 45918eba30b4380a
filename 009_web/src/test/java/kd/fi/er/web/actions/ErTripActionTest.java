package kd.fi.er.web.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.utils.TripUtils;
import kd.bos.stub.runner.Runner;

/**
 * The action hands the pushed data through DispatchServiceHelper to this app's ServiceFactory ("ITripService", the
 * trip service of 006_mservice), which hands it on to the supplier's invoke; what the invoke saves shows that it came.
 */
public class ErTripActionTest {

    @Before
    public void setUp() {
        TripUtils.clear();
    }

    private static JSONObject sync(String method, JSONObject body, String store) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','params':{'method':'POST','headers':{'tenantcode':'t1'}},"
                + "'store':{'er_biz_info':[{'id':1,'number':'XIECHENG','name':'携程'},{'id':2,'number':'ZHONGXING','name':'中兴商旅'}]"
                + store + "}}");
        in.put("method", method);
        in.getJSONObject("params").put("body", body.toJSONString());
        JSONObject out = Runner.run(ErTripAction.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        out.put("result", JSON.parseObject(out.getJSONObject("returned").getString("body")));
        return out;
    }

    private static JSONObject body(String service, String key, Object data) {
        JSONObject body = JSON.parseObject("{'portal':'acct1','corpId':'c1'}");
        body.put("service", service);
        body.put(key, data);
        return body;
    }

    private static JSONArray added(JSONObject out, String entity) {
        JSONObject changes = out.getJSONObject("storeChanges").getJSONObject(entity);
        return changes == null ? new JSONArray() : changes.getJSONArray("added");
    }

    private static String car(String orderId) {
        return "{'BasicInfo':{'OrderId':'" + orderId + "','CreateTime':'2024-05-06 09:30:00','PaymentType':'ACCNT',"
                + "'OrderStatus':'Successful','FeeType':'C'},'OrderProduct':{'UseTime':'2024-05-06 10:00:00'}}";
    }

    @Test
    public void ordersOfBothSuppliersReachTheirInvokesAndAreSaved() {
        JSONObject ctrip = sync("syncOrder", body("XIECHENG", "jsondata", JSON.parseObject(
                "{'ItineraryList':[{'CarQuickOrderInfoList':[" + car("CT-1") + "," + car("CT-2") + "]}]}").toJSONString()), "");
        assertEquals("0", ctrip.getJSONObject("result").getString("errno"));
        assertEquals(2, added(ctrip, "er_vehiclebill").size());
        assertEquals("er_vehiclebill", added(ctrip, "er_allorderbill").getJSONObject(0).getString("orderformid"));
        assertEquals(1, added(ctrip, "er_trip_log").size());

        JSONObject zte = sync("syncOrder", body("ZHONGXING", "data",
                "{\"operationType\":\"DOMAIR\",\"orders\":[{\"orderNum\":\"ZX-1\",\"orderType\":\"O\"},{\"orderNum\":\"ZX-2\",\"orderType\":\"O\"}]}"), "");
        assertEquals("0", zte.getJSONObject("result").getString("errno"));
        assertEquals(2, added(zte, "er_planebill").size());
    }

    @Test
    public void zteStatementAndInvoicesGoToTheCheckingAndInvoiceReceivePaths() {
        JSONObject statement = sync("syncStatement", body("ZHONGXING", "data", "{\"billNum\":\"JS-1\",\"periodStartDate\":\"2024-05-01\","
                + "\"periodEndDate\":\"2024-05-31\",\"operationType\":\"DOMAIR\",\"settleOrders\":[{\"orderNum\":\"ZX-1\",\"orderType\":\"O\"},"
                + "{\"orderNum\":\"ZX-2\",\"orderType\":\"O\"}]}"), "");
        assertEquals("0", statement.getJSONObject("result").getString("errno"));
        assertEquals("JS-1", added(statement, "er_checkingbill").getJSONObject(0).getString("billnum"));
        assertEquals(2, added(statement, "er_planecheckingbill").size());

        JSONObject invoices = sync("syncInvoiceOrder", body("ZHONGXING", "data", JSON.parseArray(
                "[{'invoiceorderid':'I1','invoicenum':'0001'},{'invoiceorderid':'I2','invoicenum':'0002'}]")),
                ",'er_invoiceorderbill':[{'id':61,'server':'ZHONGXING','trdinvoiceid':'I1'},{'id':62,'server':'ZHONGXING','trdinvoiceid':'I2'}]");
        assertEquals("0", invoices.getJSONObject("result").getString("errno"));
        JSONArray changed = invoices.getJSONObject("storeChanges").getJSONObject("er_invoiceorderbill").getJSONArray("changed");
        assertEquals(2, changed.size());
        assertEquals("0002", changed.getJSONObject(1).getJSONObject("fields").getJSONObject("invoicenum").getString("new"));
    }

    @Test
    public void aFailureOfTheSupplierOrAMissingTenantIsAnsweredWithAnError() {
        // a settlement row without an order type fails in the supplier's conversion
        JSONObject failed = sync("syncStatement", body("ZHONGXING", "data",
                "{\"billNum\":\"JS-1\",\"operationType\":\"DOMAIR\",\"settleOrders\":[{\"orderNum\":\"ZX-1\"}]}"), "");
        assertEquals("500", failed.getJSONObject("result").getString("errno"));
        assertTrue(added(failed, "er_checkingbill").isEmpty());

        JSONObject noPortal = body("ZHONGXING", "data", "{}");
        noPortal.remove("portal");
        assertEquals("500", sync("syncStatement", noPortal, "").getJSONObject("result").getString("errno"));

        JSONObject oldPortal = body("XIECHENG", "jsondata", "{}");
        oldPortal.put("portal", "dev");
        JSONObject old = sync("syncOrder", oldPortal, "");
        assertEquals("500", old.getJSONObject("result").getString("errno"));
        assertTrue(added(old, "er_trip_log").isEmpty());
    }
}
