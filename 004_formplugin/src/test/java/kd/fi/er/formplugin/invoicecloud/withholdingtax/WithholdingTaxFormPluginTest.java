package kd.fi.er.formplugin.invoicecloud.withholdingtax;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class WithholdingTaxFormPluginTest {

    /** A row's withholding tax is converted to local currency at the row's rate. */
    @Test
    public void withholdingTaxGetsItsLocalAmount() {
        JSONObject out = ScreenRun.run(WithholdingTaxFormPlugin.class, "{store:{er_invoicecloudprovider:[{id:1,enable:'1',status:'C',invoiceserviceentry:[]}],"
                + " bd_currency:[{id:1,amtprecision:2}]}, bill:{entity:'er_publicreimbursebill', values:{expenseentryentity:[{entrycurrency:{'@ref':'bd_currency',id:1},"
                + " exchangerate:6.5, expquotetype:'0', withholdingtaxamount:0.0, curwithholdingtaxamount:0.0}]}},"
                + " events:[{type:'setValue', field:'withholdingtaxamount', value:10.0, row:0}]}");
        assertEquals("65", ScreenRun.model(out).getJSONArray("expenseentryentity").getJSONObject(0).getBigDecimal("curwithholdingtaxamount").toPlainString());
    }

    /** Calculating the withholding tax asks the tax app for each expense row's tax lines and amounts and writes them to the row. */
    @Test
    public void calculationWritesTheTaxAppsLinesAndAmounts() {
        com.alibaba.fastjson.JSONArray rows = ScreenRun.model(ScreenRun.runFile(WithholdingTaxFormPlugin.class)).getJSONArray("expenseentryentity");
        for (int i = 0; i < 2; i++) {
            JSONObject line = rows.getJSONObject(i).getJSONArray("whtaxdetail").getJSONObject(0);
            assertEquals(12L, line.getLongValue("whtaxcode_id"));
            assertEquals(i == 0 ? "100" : "50", line.getBigDecimal("whtaxamount").toPlainString());
        }
    }
}
