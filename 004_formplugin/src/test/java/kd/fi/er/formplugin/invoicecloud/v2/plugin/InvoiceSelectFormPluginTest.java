package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class InvoiceSelectFormPluginTest {

    /**
     * With the mapped invoices shown too, the form lists the bill's invoices with their values; OK hands back the invoices
     * ticked here and the expense rows selected under the bill's focused trip.
     */
    @Test
    public void okHandsBackTheInvoicesAndTheBillsSelectedExpenses() {
        JSONObject out = ScreenRun.runFile(InvoiceSelectFormPlugin.class);
        JSONArray invoices = ScreenRun.model(out).getJSONArray("invoiceentry");
        assertEquals(3, invoices.size());
        JSONObject second = invoices.getJSONObject(1);
        assertEquals("0002 044001 53 Taxi B false", second.getString("invoiceno") + " " + second.getString("invoicecode") + " "
                + second.getIntValue("totalamount") + " " + second.getString("makeoutcompname") + " " + second.getBoolean("ismapexpense"));
        assertEquals(true, invoices.getJSONObject(0).getBoolean("ismapexpense"));
        JSONObject returned = out.getJSONObject("view").getJSONObject("returnData");
        assertEquals("[12,13]", returned.getJSONArray("selectedInvoiceIds").toJSONString());
        JSONArray expenses = returned.getJSONArray("selectExpense");
        assertEquals(2, expenses.size());
        assertEquals(50, expenses.getJSONObject(1).getJSONObject("dynamicObject").getIntValue("orientryamount"));
        assertEquals(0, expenses.getJSONObject(1).getIntValue("parentIndex"));
    }
}
