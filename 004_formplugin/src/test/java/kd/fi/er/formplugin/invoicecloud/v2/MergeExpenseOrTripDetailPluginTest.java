package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class MergeExpenseOrTripDetailPluginTest {

    /** An invoice number typed on one row of a split is copied to the other rows of that split only. */
    @Test
    public void invoiceNumberSpreadsOverItsSplit() {
        JSONObject out = ScreenRun.run(MergeExpenseOrTripDetailPlugin.class, "{bill:{entity:'er_dailyreimbursebill', values:{id:9, automapinvoice:true,"
                + " expenseentryentity:[{splitline:'S1',invoiceno_entry:''},{splitline:'S1',invoiceno_entry:''},{splitline:'S2',invoiceno_entry:''}]}},"
                + " events:[{type:'setValue', field:'invoiceno_entry', value:'INV9', row:0}]}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("expenseentryentity");
        assertEquals("INV9", rows.getJSONObject(1).getString("invoiceno_entry"));
        assertEquals("", rows.getJSONObject(2).getString("invoiceno_entry"));
    }

    /** The split of the row typed on takes the number, even when a row of another split already holds that number. */
    @Test
    public void invoiceNumberSpreadsOverTheEditedRowsSplit() {
        JSONObject out = ScreenRun.run(MergeExpenseOrTripDetailPlugin.class, "{bill:{entity:'er_dailyreimbursebill', values:{id:9, automapinvoice:true,"
                + " expenseentryentity:[{splitline:'S2',invoiceno_entry:'INV9'},{splitline:'S1',invoiceno_entry:''},{splitline:'S1',invoiceno_entry:''}]}},"
                + " events:[{type:'setValue', field:'invoiceno_entry', value:'INV9', row:1}]}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("expenseentryentity");
        assertEquals("INV9", rows.getJSONObject(2).getString("invoiceno_entry"));
    }

    /** With automatic mapping, a row split from the second merges back into it: the invoice items point to the row that stays. */
    @Test
    public void mergedRowsInvoiceItemsPointToTheRowThatStays() {
        JSONObject in = ScreenRun.input(MergeExpenseOrTripDetailPlugin.class);
        JSONObject bill = in.getJSONObject("store").getJSONArray("er_dailyreimbursebill").getJSONObject(0);
        bill.put("automapinvoice", true);
        bill.getJSONArray("expenseentryentity").getJSONObject(0).fluentPut("invoicefromparent", true).put("splitline", "102");
        bill.put("invoiceitementry", JSONArray.parseArray("[{id:401,itementryid:101},{id:402,itementryid:102}]"));
        JSONObject out = ScreenRun.run(MergeExpenseOrTripDetailPlugin.class, in.toJSONString());
        JSONArray items = ScreenRun.model(out).getJSONArray("invoiceitementry");
        assertEquals(101L, items.getJSONObject(0).getLongValue("itementryid"));
        assertEquals(101L, items.getJSONObject(1).getLongValue("itementryid"));
    }

    /** Two ticked rows with invoices merge into the first: amounts summed, both invoices linked to it. */
    @Test
    public void tickedRowsMergeIntoTheFirst() {
        JSONObject out = ScreenRun.runFile(MergeExpenseOrTripDetailPlugin.class);
        JSONArray rows = ScreenRun.model(out).getJSONArray("expenseentryentity");
        assertEquals(1, rows.size());
        assertEquals(145, rows.getJSONObject(0).getIntValue("expenseamount"));
        assertEquals("INV1,INV2", rows.getJSONObject(0).getString("invoiceno_entry"));
        JSONArray links = ScreenRun.model(out).getJSONArray("invoiceandexpense");
        assertEquals(101L, links.getJSONObject(0).getLongValue("expenseentryid"));
        assertEquals(101L, links.getJSONObject(1).getLongValue("expenseentryid"));
    }

    /** A row split by the split count form's count of 3 (an integer field) becomes 33.33, 33.33 and 33.34. */
    @Test
    public void rowSplitsByTheCountTheFormReturns() {
        JSONObject out = ScreenRun.run(MergeExpenseOrTripDetailPlugin.class, "{store:{bd_currency:[{id:1,amtprecision:2}],"
                + " er_dailyreimbursebill:[{id:11,currency:{'@ref':'bd_currency',id:1},expenseentryentity:[{id:101,expenseamount:100.00}]}]},"
                + " bill:{entity:'er_dailyreimbursebill',id:11,controls:{advcontoolbarap:'Toolbar',expenseentryentity:'EntryGrid'}},"
                + " events:[{type:'rowClick',key:'expenseentryentity',row:0},{type:'itemClick',key:'advcontoolbarap',item:'split'},"
                + " {type:'closedCallBack',actionId:'er_dailyreimbursebill',returnData:{splitcount:3}},{type:'confirmCallBack',callBackId:'submit',result:'Yes'}]}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("expenseentryentity");
        assertEquals(3, rows.size());
        assertEquals("33.33", rows.getJSONObject(1).getBigDecimal("expenseamount").toPlainString());
        assertEquals("33.34", rows.getJSONObject(2).getBigDecimal("expenseamount").toPlainString());
    }
}
