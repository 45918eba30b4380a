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
        JSONObject out = ScreenRun.run(ExpenseEntryPlugin.class, "{store:{bd_currency:[{id:1,amtprecision:2}]}, bill:{entity:'er_dailyreimbursebill',"
                + " values:{id:9, currency:{'@ref':'bd_currency',id:1}, expenseentryentity:[{entrycurrency:{'@ref':'bd_currency',id:1}, exchangerate:2.0,"
                + " expquotetype:'0', expisredoffset:false, expenseamount:0.0, currexpenseamount:0.0, expeapproveamount:0.0}]}},"
                + " events:[{type:'setValue', field:'expenseamount', value:10.0, row:0}]}");
        JSONObject row = ScreenRun.model(out).getJSONArray("expenseentryentity").getJSONObject(0);
        assertEquals(20, row.getIntValue("currexpenseamount"));
        assertEquals(10, row.getIntValue("expeapproveamount"));
        assertEquals(20, row.getIntValue("expeapprovecurramount"));
    }
}
