package kd.fi.er.formplugin.daily.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class DailyReimburseBillSetReimCtlDeptSecondMobPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * The mobile rows page of a new daily reimbursement takes its company from the bill that opened it, and each
     * quota-controlled row is controlled by its own cost department.
     */
    @Test
    public void newRowsPageTakesTheBillsCompanyAndRowsDepartments() {
        JSONObject model = ScreenRun.model(ScreenRun.runNew(DailyReimburseBillSetReimCtlDeptSecondMobPlugin.class, "{kind:'mobilebill',"
                + " bill:{entity:'er_dailyreimbursebill', formId:'er_dailyreimbursebill_mob', values:{id:0, expenseentryentity:["
                + " {expenseitem:{'@ref':'er_expenseitemedit',id:501}, entrycostdept:{'@ref':'bos_org',id:220}, expenseamount:300.0},"
                + " {expenseitem:{'@ref':'er_expenseitemedit',id:502}, entrycostdept:{'@ref':'bos_org',id:310}, expenseamount:120.0}]},"
                + " parent:{entity:'er_dailyreimbursebill', values:{company:{'@ref':'bos_org',id:200}}}}}"));
        assertEquals(200L, model.getJSONObject("company").getLongValue("id"));
        assertEquals(220L, model.getJSONArray("expenseentryentity").getJSONObject(0).getJSONObject("reimctldept").getLongValue("id"));
        assertEquals(310L, model.getJSONArray("expenseentryentity").getJSONObject(1).getJSONObject("reimctldept").getLongValue("id"));
    }

    /**
     * Picking a reimburser on a row of a new bill's mobile rows page, where the company sets reimbursers and cost
     * departments together, opens the users' list with the page's call-back, which puts the picked user and the user's
     * department on the row.
     */
    @Test
    public void pickedReimburserTakesTheRowWithTheirDepartment() {
        JSONObject out = ScreenRun.runNew(DailyReimburseBillSetReimCtlDeptSecondMobPlugin.class, "{kind:'mobilebill',"
                + " appParams:[{app:'10MYBGBYHXDU', org:200, values:{multireimandcostdept:'1'}}],"
                + " bill:{entity:'er_dailyreimbursebill', formId:'er_dailyreimbursebill_mob', values:{id:0, expenseentryentity:["
                + " {expenseitem:{'@ref':'er_expenseitemedit',id:501}, entrycostdept:{'@ref':'bos_org',id:210}, expenseamount:300.0}]},"
                + " parent:{entity:'er_dailyreimbursebill', values:{company:{'@ref':'bos_org',id:200}, org:{'@ref':'bos_org',id:210}}}},"
                + " events:[{type:'f7', field:'reimburser', row:0, selected:[8]},"
                + " {type:'closedCallBack', actionId:'mobmultiReimburser', returnData:[8]}]}");
        assertEquals("mobmultiReimburser", ScreenRun.opened(out).getJSONObject(0).getString("closeCallBack"));
        JSONObject row = ScreenRun.model(out).getJSONArray("expenseentryentity").getJSONObject(0);
        assertEquals(8L, row.getJSONObject("reimburser").getLongValue("id"));
        assertEquals(310L, row.getJSONObject("entrycostdept").getLongValue("id"));
    }
}
