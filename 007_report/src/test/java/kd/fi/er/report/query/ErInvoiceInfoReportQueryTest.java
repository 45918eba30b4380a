/*
 * Tests the invoice information report query. One run reads a stored input file; the others store
 * a single bill in org 100 with one invoice entry. The same bill yields rows only when the input's
 * permissions include org 100. Further tests trace a bill status filter of C and a bill's own
 * voucher number through to the returned rows.
 */
package kd.fi.er.report.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ErInvoiceInfoReportQueryTest {

    /** Without a cost company filter the report lists the invoices of the bills of the companies the user may query. */
    @Test
    public void invoicesOfThePermittedCompanies() {
        // The stored run is expected to give two invoice rows of bill D1 and a third row with a
        // total amount of 159.
        JSONObject out = Runner.runFile(ErInvoiceInfoReportQuery.class.getName(), Paths.get("src/test/resources/runs/ErInvoiceInfoReportQuery.json"));
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray rows = out.getJSONArray("returned");
        assertEquals(rows.toJSONString(), 3, rows.size());
        assertEquals("D1", rows.getJSONObject(0).getString("billno"));
        assertEquals("D1", rows.getJSONObject(1).getString("billno"));
        assertEquals(0, new BigDecimal("159").compareTo(rows.getJSONObject(2).getBigDecimal("totalamount")));
    }

    @Test
    public void invoicesOfOrgsTheUserMayNotQueryAreLeftOut() {
        // No permissions entry is given, so org 100 is outside what the user may query and nothing
        // is returned; a missing result counts as zero rows.
        JSONObject in = JSON.parseObject("{'kind':'reportquery','store':{'bos_org':[{'id':100}],"
                + "'er_dailyreimbursebill':[{'id':1,'billno':'D1','billstatus':'E','bizdate':'2024-01-02','costcompany':{'@ref':'bos_org','id':100},"
                + "'invoiceentry':[{'invoicedate':'2024-01-01','invoiceno':'N1','totalamount':100,'invoicetype':'1'}]}]},"
                + "'params':{'filter':[{'propName':'appId','value':'em'},{'propName':'custombilltype','value':'er_dailyreimbursebill'}]}}");
        JSONObject out = Runner.run(ErInvoiceInfoReportQuery.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray rows = out.getJSONArray("returned");
        assertEquals(out.toJSONString(), 0, rows == null ? 0 : rows.size());
    }

    /** The invoice-order bills' own reading of status C does not carry over to the bill types queried after them. */
    @Test
    public void aBillStatusFilterHoldsForTheBillTypesAfterTheInvoiceOrders() {
        // P1 is a public reimbursement bill in status C, and the filter names status C but no bill
        // type, so bill types other than the invoice orders are queried too.
        JSONObject in = JSON.parseObject("{'kind':'reportquery','store':{'bos_org':[{'id':100}],"
                + "'er_publicreimbursebill':[{'id':1,'billno':'P1','billstatus':'C','bizdate':'2024-01-02','costcompany':{'@ref':'bos_org','id':100},"
                + "'invoiceentry':[{'invoicedate':'2024-01-01','invoiceno':'N1','invoicecode':'C1','totalamount':100,'invoicetype':'1'}]}]},"
                + "'params':{'filter':[{'propName':'appId','value':'em'},{'propName':'custombillstatus','value':'C'}]},'permissions':{'orgs':[100]}}");
        JSONObject out = Runner.run(ErInvoiceInfoReportQuery.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray rows = out.getJSONArray("returned");
        // Two rows come back for P1's single invoice entry, with P1's row first, so status C still
        // selects P1.
        assertEquals(out.toJSONString(), 2, rows == null ? 0 : rows.size());
        assertEquals("P1", rows.getJSONObject(0).getString("billno"));
    }

    /** A bill that carries its own voucher number lists its invoices with that voucher. */
    @Test
    public void aBillWithItsOwnVoucherListsItsInvoices() {
        // Unlike the permission test, permissions include org 100 and the bill carries vouchercode
        // V1, so its invoice is listed with that voucher.
        JSONObject in = JSON.parseObject("{'kind':'reportquery','store':{'bos_org':[{'id':100}],"
                + "'er_dailyreimbursebill':[{'id':1,'billno':'D1','billstatus':'E','vouchercode':'V1','bizdate':'2024-01-02','costcompany':{'@ref':'bos_org','id':100},"
                + "'invoiceentry':[{'invoicedate':'2024-01-01','invoiceno':'N1','invoicecode':'C1','totalamount':100,'invoicetype':'1'}]}]},"
                + "'params':{'filter':[{'propName':'appId','value':'em'},{'propName':'custombilltype','value':'er_dailyreimbursebill'}]},'permissions':{'orgs':[100]}}");
        JSONObject out = Runner.run(ErInvoiceInfoReportQuery.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray rows = out.getJSONArray("returned");
        // As in the status test, one invoice entry gives two rows, the invoice's own row first.
        assertEquals(out.toJSONString(), 2, rows.size());
        assertEquals("V1", rows.getJSONObject(0).getString("vouchercode"));
    }
}
