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
}
