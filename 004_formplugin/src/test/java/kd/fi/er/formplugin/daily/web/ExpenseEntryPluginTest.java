package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ExpenseEntryPluginTest {

    /** Field types other runs taught the bill's entity are forgotten: this bill declares its own. */
    @Before
    public void setUp() {
        EntityMetadataCache.clear();
    }

    /** On a daily reimbursement, a row's expense amount sets its local amount and its approved amounts. */
    @Test
    public void expenseAmountDrivesLocalAndApprovedAmounts() {
        JSONObject out = ScreenRun.run(ExpenseEntryPlugin.class, "{store:{bd_currency:[{id:1,amtprecision:2}], bos_user:[{id:1}]}, bill:{entity:'er_dailyreimbursebill',"
                + " values:{id:9, currency:{'@ref':'bd_currency',id:1}, applier:{'@ref':'bos_user',id:1}, expenseentryentity:[{entrycurrency:{'@ref':'bd_currency',id:1}, exchangerate:2.0,"
                + " expquotetype:'0', expisredoffset:false, expenseamount:0.0, currexpenseamount:0.0, expeapproveamount:0.0}]}},"
                + " events:[{type:'setValue', field:'expenseamount', value:10.0, row:0}]}");
        JSONObject row = ScreenRun.model(out).getJSONArray("expenseentryentity").getJSONObject(0);
        assertEquals(20, row.getIntValue("currexpenseamount"));
        assertEquals(10, row.getIntValue("expeapproveamount"));
        assertEquals(20, row.getIntValue("expeapprovecurramount"));
    }

    /** Deleting an expense row of a daily reimbursement brings its head totals and pay amount down to the row left. */
    @Test
    public void deletedRowLeavesTheHeadTotals() {
        JSONObject out = ScreenRun.run(ExpenseEntryPlugin.class, "{store:{bd_currency:[{id:1,amtprecision:2}], bos_user:[{id:1}]}, bill:{entity:'er_dailyreimbursebill',"
                + " values:{id:9, currency:{'@ref':'bd_currency',id:1}, applier:{'@ref':'bos_user',id:1}, reimburseamount:30.0, approveamount:30.0, payamount:30.0, expenseentryentity:["
                + "{expenseamount:10.0, currexpenseamount:10.0, expeapproveamount:10.0, expeapprovecurramount:10.0},"
                + "{expenseamount:20.0, currexpenseamount:20.0, expeapproveamount:20.0, expeapprovecurramount:20.0}]}},"
                + " events:[{type:'deleteEntryRows', entry:'expenseentryentity', rows:[0]}]}");
        JSONObject model = ScreenRun.model(out);
        assertEquals("20 20 20", model.getIntValue("reimburseamount") + " " + model.getIntValue("approveamount") + " " + model.getIntValue("payamount"));
    }

    /**
     * A new daily reimbursement given two expense rows fills its header with the user's defaults (department 310 of
     * company 300, in dollars) and gives both rows that currency, cost company and cost department, now required.
     */
    @Test
    public void newBillsRowsTakeTheHeadersDefaults() {
        JSONObject out = ScreenRun.runNew(ExpenseEntryPlugin.class, "{user:{id:8}, org:300, bill:{entity:'er_dailyreimbursebill', values:{id:0,"
                + " expenseentryentity:[{expenseitem:{'@ref':'er_expenseitemedit',id:501}, expenseamount:300.0},"
                + " {expenseitem:{'@ref':'er_expenseitemedit',id:502}, expenseamount:120.0}]}}}");
        JSONObject model = ScreenRun.model(out);
        assertEquals(2L, model.getJSONObject("currency").getLongValue("id"));
        for (int i = 0; i < 2; i++) {
            JSONObject row = model.getJSONArray("expenseentryentity").getJSONObject(i);
            assertEquals("2 300 310", row.getJSONObject("entrycurrency").getString("id") + " "
                    + row.getJSONObject("entrycostcompany").getString("id") + " " + row.getJSONObject("entrycostdept").getString("id"));
        }
        assertEquals(true, ScreenRun.control(out, "entrycostdept").getBooleanValue("mustInput"));
    }
}
