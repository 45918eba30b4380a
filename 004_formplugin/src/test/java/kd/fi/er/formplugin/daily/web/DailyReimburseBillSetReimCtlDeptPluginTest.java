package kd.fi.er.formplugin.daily.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class DailyReimburseBillSetReimCtlDeptPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * On a new daily reimbursement whose form also runs the expense bills' edit plug-in, the company that controls
     * reimbursement by the bill's department gives both quota-controlled rows the user's department 210, whatever
     * their cost departments.
     */
    @Test
    public void newBillsRowsAreControlledByTheUsersDepartment() {
        JSONArray rows = ScreenRun.model(ScreenRun.runNew(DailyReimburseBillSetReimCtlDeptPlugin.class, "{appParams:[{app:'10MYBGBYHXDU', org:200,"
                + " values:{reimcontrolorgname:'1'}}], plugins:['kd.fi.er.formplugin.daily.web.ErExpenseBaseEdit'],"
                + " bill:{entity:'er_dailyreimbursebill', values:{id:0, expenseentryentity:["
                + " {expenseitem:{'@ref':'er_expenseitemedit',id:501}, entrycostdept:{'@ref':'bos_org',id:220}, expenseamount:300.0},"
                + " {expenseitem:{'@ref':'er_expenseitemedit',id:502}, entrycostdept:{'@ref':'bos_org',id:310}, expenseamount:120.0}]}}}"))
                .getJSONArray("expenseentryentity");
        assertEquals(210L, rows.getJSONObject(0).getJSONObject("reimctldept").getLongValue("id"));
        assertEquals(210L, rows.getJSONObject(1).getJSONObject("reimctldept").getLongValue("id"));
    }
}
