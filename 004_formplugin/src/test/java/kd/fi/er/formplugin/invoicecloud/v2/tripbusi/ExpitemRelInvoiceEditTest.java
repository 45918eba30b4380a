/*
 * Tests the page that links chosen invoices to trip expense rows. One test reopens the invoice
 * picker, and the other saves and reads back the rows linked to the chosen invoices. Both pass the
 * page its chosen invoice ids, their label text and the invoice currency as custom parameters,
 * with a trip reimbursement bill as parent.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ExpitemRelInvoiceEditTest {

    /** Re-picking invoices opens the invoice picker with the invoices already chosen on this page. */
    @Test
    public void resetOpensThePickerWithTheChosenInvoices() {
        // The selected ids travel as one comma-separated string, '7,8', and must reach the
        // picker's parameters unchanged.
        JSONObject out = ScreenRun.run(ExpitemRelInvoiceEdit.class, "{store:{bd_currency:[{id:1}]}, bill:{entity:'er_expitemrelinvoice',"
                + " controls:{showselectedinvoice:'Label'}, customParams:{showselectedinvoice:'2 invoices', selectedInvoiceIds:'7,8', invoiceCurrency:1},"
                + " parent:{entity:'er_tripreimbursebill'}}, events:[{type:'click', key:'resetinvoiceinfo'}]}");
        // The label text comes from the showselectedinvoice custom parameter.
        assertEquals("2 invoices", ScreenRun.control(out, "showselectedinvoice").getString("text"));
        JSONObject picker = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_tripreiminvoiceinfo", picker.getString("formId"));
        assertEquals("7,8", picker.getJSONObject("customParams").getString("selectedInvoiceIds"));
        // The close callback id equals the picker's form id, so the page can recognise the
        // picker's return by that key.
        assertEquals("er_tripreiminvoiceinfo", picker.getString("closeCallBack"));
    }

    /** Saving returns the expense rows of both trips that the chosen invoices are linked to, in the invoice currency. */
    @Test
    public void saveReturnsTheRowsLinkedToTheChosenInvoices() {
        // Trip 701 holds rows 801 and 802, and trip 702 holds row 803. invoiceandexpense links 801
        // to invoice 7001 and 803 to invoice 7002, so rows from both trips should be picked and
        // 802 left out.
        JSONObject out = ScreenRun.run(ExpitemRelInvoiceEdit.class, "{store:{bd_currency:[{id:1,sign:'Y',amtprecision:2}],"
                + " bd_admindivision:[{id:1,name:'BJ'},{id:2,name:'SH'}], er_expenseitemedit:[{id:4,name:'Hotel'},{id:5,name:'Taxi'}]},"
                + " bill:{entity:'er_expitemrelinvoice', controls:{showselectedinvoice:'Label', tree_allexpense:'TreeView', toolbarap:'Toolbar'},"
                + " customParams:{showselectedinvoice:'2 invoices', selectedInvoiceIds:'7001,7002', invoiceCurrency:1},"
                + " parent:{entity:'er_tripreimbursebill', values:{id:0, tripentry:["
                + "{id:701, from:{'@ref':'bd_admindivision',id:1}, to:{'@ref':'bd_admindivision',id:2}, entryentity:["
                + "{id:801, expenseitem:{'@ref':'er_expenseitemedit',id:4}, itemfrom:'1', entrycurrency:{'@ref':'bd_currency',id:1}, orientryamount:380.0},"
                + "{id:802, expenseitem:{'@ref':'er_expenseitemedit',id:5}, itemfrom:'1', entrycurrency:{'@ref':'bd_currency',id:1}, orientryamount:45.5}]},"
                + "{id:702, from:{'@ref':'bd_admindivision',id:2}, to:{'@ref':'bd_admindivision',id:1}, entryentity:["
                + "{id:803, expenseitem:{'@ref':'er_expenseitemedit',id:5}, itemfrom:'1', entrycurrency:{'@ref':'bd_currency',id:1}, orientryamount:60.0}]}],"
                + " invoiceandexpense:[{expenseentryid:801, invoiceentryid:7001}, {expenseentryid:803, invoiceentryid:7002}]}}},"
                + " events:[{type:'itemClick', key:'toolbarap', item:'bar_save'}]}");
        // Invoice currency 1 comes from the invoiceCurrency custom parameter and is written into
        // the model.
        assertEquals(1L, ScreenRun.model(out).getJSONObject("invoicecurrency").getLongValue("id"));
        // The tree's checked keys are strings, while returnData's selectedTripItemIds are numbers,
        // so the same ids appear in two forms.
        assertEquals("[\"801\",\"803\"]", ScreenRun.control(out, "tree_allexpense").getJSONArray("checked").toJSONString());
        JSONObject returned = out.getJSONObject("view").getJSONObject("returnData");
        assertEquals("[801,803]", returned.getJSONArray("selectedTripItemIds").toJSONString());
        // The invoice ids are handed back as the same comma-separated string the page received.
        assertEquals("7001,7002", returned.getString("selectedInvoiceIds"));
    }
}
