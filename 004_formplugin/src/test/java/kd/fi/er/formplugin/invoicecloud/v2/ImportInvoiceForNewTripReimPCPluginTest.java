/*
 * Tests the new trip reimbursement PC plug-in that imports invoices picked in the invoice cloud.
 * Each run reads back the model: invoice rows in invoiceentry, trip expense rows in the first
 * trip's entryentity, and invoiceitementry rows that link an expense row to an invoice row by
 * their ids. Two tests add the picked invoices as the selectedInvoiceInfoBo custom parameter of a
 * new bill whose first trip starts with one empty row. The package parameters set the new bill's
 * header, and a merge rule of mergetype '2' for invoice type 11 folds an invoice's item lines into
 * one expense row.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForNewTripReimPCPluginTest {

    /** Two invoices picked in the invoice cloud become invoice rows and, unmerged, one trip expense row each. */
    @Test
    public void pickedInvoicesBecomeInvoiceAndTripExpenseRows() {
        // Row 0 of entryentity is the row the trip already had, so the two invoices land on rows 1
        // and 2 in the order they were picked.
        JSONObject model = ScreenRun.model(ScreenRun.runFile(ImportInvoiceForNewTripReimPCPlugin.class));
        JSONArray invoices = model.getJSONArray("invoiceentry");
        assertEquals(2, invoices.size());
        assertEquals("0001", invoices.getJSONObject(0).getString("invoiceno"));
        assertEquals(106, invoices.getJSONObject(0).getIntValue("totalamount"));
        assertEquals("SN002", invoices.getJSONObject(1).getString("serialno"));
        JSONArray rows = model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        assertEquals(3, rows.size());
        assertEquals(106, rows.getJSONObject(1).getIntValue("orientryamount"));
        assertEquals("0001", rows.getJSONObject(1).getString("invoiceno_entry"));
        assertEquals(53, rows.getJSONObject(2).getIntValue("orientryamount"));
    }

    /**
     * A new trip reimbursement opened from the invoice package for user 8 of the other company takes that applier,
     * department, company and currency, and imports the two invoices picked there as invoice rows and trip expense rows
     * of its first trip.
     */
    @Test
    public void packageInvoicesFillANewBill() {
        // The first argument adds store records: the cloud config of company 300, two invoice
        // types, a merge rule that only covers type 11, a field mapping and a provider. The result
        // is parsed so the picked invoices can still be added to customParams.
        JSONObject in = JSON.parseObject(NewTripData.input("er_bd_kdinvoicecloudcfg:[{id:11, org:{'@ref':'bos_org',id:300}, enable:true,"
                + " firmname:'South', taxregnum:'91TEST', clientid:'cid', clientsecret:'sec'}], er_invoicetype:[{id:401, number:'10100', name:'VAT', enable:'1'},"
                + " {id:411, number:'11', name:'Other', enable:'1'}], er_invoicemergerule:[{id:801, invoicetype:'11',"
                + " invoicetypef7:{'@ref':'er_invoicetype',id:411}, mergetype:'1'}],"
                + " er_invoicefieldmapping:[{id:501, entitykey:'default', entryentity:[{metafield:'totalamount', codefield:'totalAmount'}]}],"
                + " er_invoicecloudprovider:[{id:81, number:'KINGDEE', enable:'1', status:'C', invoiceserviceentry:[{servicename:"
                + "'kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService', serviceclass:"
                + "'kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceServiceImpl'}]}]",
                "bill:{entity:'er_tripreimbursebill', values:{id:0, tripentry:[{entryentity:[{}]}]}, controls:{attachmentpanel:'AttachmentPanel'},"
                + " customParams:{PACKAGE_SIGN:'" + ImportInvoiceForNewTripReimPCPlugin.class.getName() + "', PACKAGE_CLICK_SIGN:'newimportinvoice',"
                + " package_applier:{id:8}, package_org:{id:310}, package_company:{id:300}, package_costCompany:{id:300}, package_currency:{id:2}}}"));
        // Fields that both picked invoices share; each literal below closes this prefix with its
        // own serial number, number and amounts.
        String invoice = "{invoiceType:'10100', invoiceCode:'044001', invoiceDate:'2026-05-02', taxRate:0.06, buyerTaxNo:'91TEST', currencyId:2,"
                + " checkStatus:'1', type:'1', ";
        // Each total is amount plus tax, 100 + 6 = 106 and 50 + 3 = 53, so the row asserts below
        // show that rows take the total with tax.
        JSONObject picked = JSON.parseObject("{invoiceVOs:[" + invoice + "serialNo:'SN1', invoiceNo:'0001', totalAmount:106.0, amount:100.0,"
                + " taxAmount:6.0}, " + invoice + "serialNo:'SN2', invoiceNo:'0002', totalAmount:53.0, amount:50.0, taxAmount:3.0}]}");
        // The picked invoices go in as a JSON string, not as a nested object.
        in.getJSONObject("bill").getJSONObject("customParams").put("selectedInvoiceInfoBo", picked.toJSONString());
        JSONObject model = ScreenRun.model(ScreenRun.run(ImportInvoiceForNewTripReimPCPlugin.class, in.toJSONString()));
        // Applier 8, department 310, company 300 and currency 2 all come from the package_
        // parameters.
        assertEquals(8L, model.getJSONObject("applier").getLongValue("id"));
        assertEquals(310L, model.getJSONObject("org").getLongValue("id"));
        assertEquals(300L, model.getJSONObject("company").getLongValue("id"));
        assertEquals(2L, model.getJSONObject("currency").getLongValue("id"));
        JSONArray invoices = model.getJSONArray("invoiceentry");
        assertEquals(2, invoices.size());
        assertEquals("SN2", invoices.getJSONObject(1).getString("serialno"));
        assertEquals(53, invoices.getJSONObject(1).getIntValue("totalamount"));
        JSONArray rows = model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        // Three rows: the starting row plus one per invoice, because both invoices are of type
        // 10100 and the only merge rule is for type 11.
        assertEquals(3, rows.size());
        assertEquals("0001", rows.getJSONObject(1).getString("invoiceno_entry"));
        assertEquals(106, rows.getJSONObject(1).getIntValue("orientryamount"));
        assertEquals(53, rows.getJSONObject(2).getIntValue("orientryamount"));
        // the second invoice's item row links its expense row and invoice row and keeps the item's total and tax
        JSONObject item = model.getJSONArray("invoiceitementry").getJSONObject(1);
        // Ids are generated during the run, so they are read back from the model: item row 1 must
        // point at expense row 2 and invoice row 1, the second invoice's rows.
        assertEquals(rows.getJSONObject(2).getLongValue("id"), item.getLongValue("itementryid"));
        assertEquals(invoices.getJSONObject(1).getLongValue("id"), item.getLongValue("invoiceheadentryid"));
        // This invoice has no item lines, so its item row takes the invoice's own totalAmount 53
        // and taxAmount 3.
        assertEquals(53, item.getIntValue("totalamount_item"));
        assertEquals(3, item.getIntValue("invoiceitemtaxamout"));
    }

    /** An invoice of a merged type with an airport construction fee and two item lines becomes one trip expense row that takes the fee once. */
    @Test
    public void aMergedInvoiceWithTwoItemLinesAddsItsAirportFeeOnce() {
        // The same setup as above, except that only invoice type 11 exists and its merge rule has
        // mergetype '2'.
        JSONObject in = JSON.parseObject(NewTripData.input("er_bd_kdinvoicecloudcfg:[{id:11, org:{'@ref':'bos_org',id:300}, enable:true,"
                + " firmname:'South', taxregnum:'91TEST', clientid:'cid', clientsecret:'sec'}], er_invoicetype:[{id:411, number:'11', name:'Other', enable:'1'}],"
                + " er_invoicemergerule:[{id:801, invoicetype:'11', invoicetypef7:{'@ref':'er_invoicetype',id:411}, mergetype:'2'}],"
                + " er_invoicefieldmapping:[{id:501, entitykey:'default', entryentity:[{metafield:'totalamount', codefield:'totalAmount'}]}],"
                + " er_invoicecloudprovider:[{id:81, number:'KINGDEE', enable:'1', status:'C', invoiceserviceentry:[{servicename:"
                + "'kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService', serviceclass:"
                + "'kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceServiceImpl'}]}]",
                "bill:{entity:'er_tripreimbursebill', values:{id:0, tripentry:[{entryentity:[{}]}]}, controls:{attachmentpanel:'AttachmentPanel'},"
                + " customParams:{PACKAGE_SIGN:'" + ImportInvoiceForNewTripReimPCPlugin.class.getName() + "', PACKAGE_CLICK_SIGN:'newimportinvoice',"
                + " package_applier:{id:8}, package_org:{id:310}, package_company:{id:300}, package_costCompany:{id:300}, package_currency:{id:2}}}"));
        // totalAmount 156 is amount 100 + tax 6 + airport fee 50, and the two item lines' detail
        // amounts 60 + 40 make up the 100.
        JSONObject picked = JSON.parseObject("{invoiceVOs:[{invoiceType:'11', invoiceCode:'', invoiceDate:'2026-05-02', taxRate:0.06,"
                + " buyerTaxNo:'91TEST', currencyId:2, checkStatus:'1', type:'1', serialNo:'SN1', invoiceNo:'0001', totalAmount:156.0,"
                + " amount:100.0, taxAmount:6.0, airportConstructionFee:50.0, items:[{goodsName:'Fare', detailAmount:60.0, taxAmount:3.6,"
                + " taxRate:0.06}, {goodsName:'Fuel', detailAmount:40.0, taxAmount:2.4, taxRate:0.06}]}]}");
        in.getJSONObject("bill").getJSONObject("customParams").put("selectedInvoiceInfoBo", picked.toJSONString());
        JSONObject model = ScreenRun.model(ScreenRun.run(ImportInvoiceForNewTripReimPCPlugin.class, in.toJSONString()));
        JSONArray rows = model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        // Two rows: the starting row and one row for the whole invoice, so both item lines fold
        // into one row. On failure the message shows the rows.
        assertEquals(rows.toJSONString(), 2, rows.size());
        assertEquals("0001", rows.getJSONObject(1).getString("invoiceno_entry"));
        // 50, not 100: the fee is added once for the merged row rather than once per item line.
        assertEquals(50, rows.getJSONObject(1).getIntValue("airportconstructionfee"));
    }
}
