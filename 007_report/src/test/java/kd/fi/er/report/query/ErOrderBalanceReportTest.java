/*
 * Tests the order balance report query on three orders. O1 of CTRIP is paid by check bill 51 and
 * invoiced by invoice order 61, O2 of CTRIP is unpaid and uninvoiced, and O3 of DIDI has product
 * type 2. query splices the given filter array into params as JSON text, runs the report and
 * returns its rows.
 */
package kd.fi.er.report.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ErOrderBalanceReportTest {

    private static JSONArray query(String filter) {
        JSONObject in = JSON.parseObject("{'kind':'reportquery','store':{"
                + "'er_checkingpaybill':[{'id':51,'paybillnum':'PAY1'}],"
                + "'er_invoiceorderbill':[{'id':61,'vatcominvoicenum':'INV1','vatcominvoicecode':'C1','vatdednvoicenum':' ','invoicedate':'2024-02-01'}],"
                + "'er_allorderbill':["
                + "{'id':1,'server':'CTRIP','ordernum':'O1','totalamount':100,'checkingpayid':51,'invoiceid':61,'producttype':'1','happenddate':'2024-01-01'},"
                + "{'id':2,'server':'CTRIP','ordernum':'O2','totalamount':40,'checkingpayid':0,'invoiceid':0,'producttype':'1','happenddate':'2024-01-02'},"
                + "{'id':3,'server':'DIDI','ordernum':'O3','totalamount':7,'checkingpayid':0,'invoiceid':0,'producttype':'2','happenddate':'2024-01-03'}]},"
                + "'params':{'filter':" + filter + "}}");
        JSONObject out = Runner.run(ErOrderBalanceReport.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONArray("returned");
    }

    @Test
    public void ordersOfEachSupplierAreFollowedByTheirTotal() {
        JSONArray rows = query("[]");
        // O3 is absent from the three rows, which are O1, O2 and CTRIP's total.
        assertEquals(rows.toJSONString(), 3, rows.size());
        JSONObject paid = rows.getJSONObject(0);
        assertEquals("O1", paid.getString("order_number"));
        assertEquals(0, new BigDecimal("100").compareTo(paid.getBigDecimal("paid_amount")));
        // O1's 100 counts as both paid and invoiced through its links to check bill 51 and invoice
        // order 61.
        assertEquals(0, new BigDecimal("100").compareTo(paid.getBigDecimal("invoice_amount")));
        assertEquals("INV1", paid.getString("invoice_number"));
        JSONObject unpaid = rows.getJSONObject(1);
        assertEquals(0, BigDecimal.ZERO.compareTo(unpaid.getBigDecimal("paid_amount")));
        // O2 has no payment and no invoice, so its whole 40 is paid 0 and unbilled.
        assertEquals(0, new BigDecimal("40").compareTo(unpaid.getBigDecimal("unbilled_amount")));
        JSONObject total = rows.getJSONObject(2);
        assertEquals(1, total.getIntValue("summarytype"));
        // The total adds the order amounts 100 + 40 = 140, but only O1's 100 as paid.
        assertEquals(0, new BigDecimal("140").compareTo(total.getBigDecimal("order_amount")));
        assertEquals(0, new BigDecimal("100").compareTo(total.getBigDecimal("paid_amount")));
    }

    @Test
    public void computedColumnFiltersApplyToTheJoinedRows() {
        // The filter names a column taken from the joined invoice order, and it leaves two rows
        // with O1 first; O2 has no invoice and drops out.
        JSONArray rows = query("[{'propName':'filter_invoice_number','compareType':'=','value':'INV1'}]");
        assertEquals(rows.toJSONString(), 2, rows.size());
        assertEquals("O1", rows.getJSONObject(0).getString("order_number"));
    }
}
