/*
 * Drives the trip test form's statement save and invoice-detail buttons through the runner.
 * saveStatement writes a pushed ZTE statement to a temporary file and stores one order and one
 * vehicle bill for order Z1. It then clicks the save button. Tests read the results back from
 * MemoryStore: the statement header, its vehicle line, the all-statements mirror row, and the
 * reconciled order.
 */
package kd.fi.er.business.trip.supplier.ctrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.runner.Runner;

/**
 * The trip test form: saving a pushed ZTE statement from a file runs the whole statement save (header, vehicle
 * lines, the all-statements mirror) and reconciles each line against the stored order.
 */
public class TestCorpServiceTest {

    /**
     * A one-line CAR statement for order Z1; the %s takes the line's totalAmount.
     */
    private static final String STATEMENT = "{'billNum':'ZB1','billStatusName':'1','periodStartDate':'2024-01-01',"
            + "'periodEndDate':'2024-01-31','arAmount':100,'operationType':'CAR','settleOrders':[{'orderNum':'Z1',"
            + "'totalAmount':%s,'happendDate':'2024-01-05 00:00:00','orderType':'O','productType':'1'}]}";

    /**
     * lineAmount goes into the statement line, and orderAmount into both stored Z1 rows, so a test
     * picks whether they match.
     */
    private static JSONObject saveStatement(String lineAmount, String orderAmount) throws Exception {
        File file = File.createTempFile("zte-statement", ".json");
        file.deleteOnExit();
        JSONObject push = new JSONObject();
        // The statement is stored in data as a JSON string, so the push is encoded twice, the way
        // the save reads it.
        push.put("data", JSONObject.parseObject(String.format(STATEMENT, lineAmount)).toJSONString());
        Files.write(file.toPath(), push.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The order amounts are decimals, as the host's amount fields are (a whole JSON number would be a Long).
        String input = "{'bill':{'values':{'zorderpath':'" + file.getAbsolutePath().replace("\\", "/") + "'}},"
                + "'store':{'er_allorderbill':[{'id':501,'ordernum':'Z1','server':'ZHONGXING','totalamount':" + orderAmount
                + ",'operationtype':'3'}],'er_vehiclebill':[{'id':601,'ordernum':'Z1','server':'ZHONGXING','totalamount':"
                + orderAmount + ",'operationtype':'3'}]},"
                + "'events':[{'type':'click','key':'zsavecheckingjson'}]}";
        JSONObject out = Runner.run(TestCorpService.class.getName(), JSONObject.parseObject(input));
        assertNull(out.toJSONString(), out.get("error"));
        return out;
    }

    /**
     * Fails naming the entity unless exactly one stored row has the field equal to the value, then
     * returns that row.
     */
    private static DynamicObject one(String entity, String field, Object value) {
        List<DynamicObject> found = MemoryStore.find(entity, new QFilter(field, "=", value));
        assertEquals(entity, 1, found.size());
        return found.get(0);
    }

    @Test
    public void savedStatementLineMatchingItsOrderIsReconciled() throws Exception {
        JSONObject out = saveStatement("100", "100.00");
        assertTrue(out.getJSONObject("view").getJSONArray("shown").toJSONString().contains("结算单数据保存成功"));
        DynamicObject header = one("er_checkingbill", "billnum", "ZB1");
        assertEquals("1", header.getString("result"));
        // The statement's operation type CAR is stored on the header as "3".
        assertEquals("3", header.getString("operationtype"));
        DynamicObject line = one("er_vehiclecheckingbill", "ordernum", "Z1");
        assertEquals("ZB1", line.getString("checkingbillnum"));
        // compareTo ignores scale, so 100 and 100.00 count as equal here.
        assertEquals(0, new java.math.BigDecimal("100").compareTo(line.getBigDecimal("settlementamount")));
        assertEquals("2024-01-05", new java.text.SimpleDateFormat("yyyy-MM-dd").format(line.getDate("happenddate")));
        assertTrue(line.getBoolean("isreconciliation"));
        assertEquals("1", line.getString("isbalance"));
        DynamicObject mirror = one("er_allcheckingbill", "ordernum", "Z1");
        assertEquals("er_vehiclecheckingbill", mirror.getString("checkingformid"));
        // The mirror row points back at the vehicle line through its form id and primary key.
        assertEquals(line.getPkValue(), mirror.get("checkingid"));
        assertTrue(one("er_allorderbill", "ordernum", "Z1").getBoolean("isreconciliation"));
    }

    @Test
    public void lineWhoseAmountDiffersFromItsOrderLeavesTheStatementUnbalanced() throws Exception {
        saveStatement("100", "90.00");
        assertEquals("2", one("er_checkingbill", "billnum", "ZB1").getString("result"));
        DynamicObject line = one("er_vehiclecheckingbill", "ordernum", "Z1");
        assertEquals(Boolean.FALSE, line.get("isreconciliation"));
        assertEquals("2", line.getString("isbalance"));
    }

    @Test
    public void invoiceDetailButtonStartsTheInvoiceDetailTask() {
        JSONObject out = Runner.run(TestCorpService.class.getName(), JSONObject.parseObject(
                "{'bill':{'values':{}},'events':[{'type':'click','key':'getinvoicedetail'}]}"));
        assertNull(out.toJSONString(), out.get("error"));
        assertTrue(out.toJSONString(), out.getJSONObject("view").getJSONArray("shown").toJSONString().contains("已触发获取发票详情task"));
    }

    @Test
    public void statementFileThatCannotBeReadIsToldToTheUser() {
        // A missing file must be reported to the user as an exception message naming the path, not
        // thrown as a runner error.
        JSONObject out = Runner.run(TestCorpService.class.getName(), JSONObject.parseObject(
                "{'bill':{'values':{'zorderpath':'/no/such/statement.json'}},'events':[{'type':'click','key':'zsavecheckingjson'}]}"));
        assertNull(out.toJSONString(), out.get("error"));
        assertTrue(out.toJSONString(), out.getJSONObject("view").getJSONArray("shown").toJSONString().contains("Exception: /no/such/statement.json"));
    }
}
