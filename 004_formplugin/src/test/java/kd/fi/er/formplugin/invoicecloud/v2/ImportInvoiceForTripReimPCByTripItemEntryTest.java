/*
 * Tests importing invoices for the trip expense row selected on a trip reimbursement. The imported
 * invoices become invoice rows, and only the selected row takes their total and their joined
 * numbers, while the other rows keep what they had. The second test reuses the first test's input
 * and only replaces the invoice data that the invoice page returns.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForTripReimPCByTripItemEntryTest {

    /** Two invoices imported for the selected trip expense row become invoice rows (count, seller, buyer, amount without tax) and fill that row with their total. */
    @Test
    public void invoicesImportedForTheSelectedRowFillIt() {
        JSONObject model = ScreenRun.model(ScreenRun.runFile(ImportInvoiceForTripReimPCByTripItemEntry.class));
        assertEquals(2, model.getJSONArray("invoiceentry").size());
        JSONObject invoice = model.getJSONArray("invoiceentry").getJSONObject(1);
        assertEquals("0002", invoice.getString("invoiceno"));
        assertEquals(1, invoice.getIntValue("count"));
        assertEquals("Taxi B", invoice.getString("makeoutcompname"));
        assertEquals("91440300TEST0001X", invoice.getString("buyertaxno"));
        assertEquals(50, invoice.getIntValue("invoicenotaxamount"));
        assertEquals(1, model.getJSONArray("invoiceentry").getJSONObject(0).getIntValue("count"));
        JSONArray rows = model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        assertEquals("INV-OLD", rows.getJSONObject(0).getString("invoiceno_entry"));
        assertEquals(159, rows.getJSONObject(1).getIntValue("orientryamount"));
        // Row 0 was not selected and keeps its own number. The selected row joins the numbers with
        // commas, second invoice first, and its amount 159 is both totals added.
        assertEquals("0002,0001", rows.getJSONObject(1).getString("invoiceno_entry"));
    }

    /** An invoice with an airport construction fee and two item lines, imported for the selected row: the row takes the fee once. */
    @Test
    public void anInvoiceWithTwoItemLinesAddsItsAirportFeeOnce() {
        // Third event (index 2) is the invoice page's return; only its returnData is changed, so
        // row 1 is still the selected row.
        JSONObject in = ScreenRun.input(ImportInvoiceForTripReimPCByTripItemEntry.class);
        JSONObject returnData = in.getJSONArray("events").getJSONObject(2).getJSONObject("returnData");
        // msg carries the chosen serial number and isquery the invoice list as a JSON string; both
        // name SN001.
        returnData.put("msg", "SN001");
        // totalAmount 156 is amount 100 + tax 6 + airport fee 50, and the item lines split the 100
        // as 60 and 40.
        returnData.put("isquery", "[{serialNo:'SN001', invoiceType:'10100', invoiceCode:'044001', invoiceNo:'0001', invoiceDate:'2024-05-02',"
                + " totalAmount:156.0, amount:100.0, invoiceAmount:100.0, taxAmount:6.0, taxRate:0.06, airportConstructionFee:50.0,"
                + " salerName:'Air A', buyerName:'Kingdee Test Co', buyerTaxNo:'91440300TEST0001X', currencyId:1, checkStatus:'1', type:'1',"
                + " items:[{goodsName:'Fare', detailAmount:60.0, taxAmount:3.6, taxRate:0.06},"
                + " {goodsName:'Fuel', detailAmount:40.0, taxAmount:2.4, taxRate:0.06}]}]");
        JSONObject model = ScreenRun.model(ScreenRun.run(ImportInvoiceForTripReimPCByTripItemEntry.class, in.toJSONString()));
        JSONObject row = model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1);
        assertEquals("0001", row.getString("invoiceno_entry"));
        // Fee 50 rather than 100 shows it is counted once for the invoice, not once for each of
        // its two item lines.
        assertEquals(50, row.getIntValue("airportconstructionfee"));
    }
}
