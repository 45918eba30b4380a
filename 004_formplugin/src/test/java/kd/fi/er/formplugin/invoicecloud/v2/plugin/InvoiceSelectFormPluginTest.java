package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class InvoiceSelectFormPluginTest {

    /** OK hands back the invoices ticked here and the expense rows selected under the bill's focused trip. */
    @Test
    public void okHandsBackTheInvoicesAndTheBillsSelectedExpenses() {
        JSONObject out = ScreenRun.runFile(InvoiceSelectFormPlugin.class);
        JSONObject returned = out.getJSONObject("view").getJSONObject("returnData");
        assertEquals("[12,13]", returned.getJSONArray("selectedInvoiceIds").toJSONString());
        JSONArray expenses = returned.getJSONArray("selectExpense");
        assertEquals(2, expenses.size());
        assertEquals(50, expenses.getJSONObject(1).getJSONObject("dynamicObject").getIntValue("orientryamount"));
        assertEquals(0, expenses.getJSONObject(1).getIntValue("parentIndex"));
    }
}
