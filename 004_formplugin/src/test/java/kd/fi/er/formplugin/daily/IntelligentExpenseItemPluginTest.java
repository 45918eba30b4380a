package kd.fi.er.formplugin.daily;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class IntelligentExpenseItemPluginTest {

    /** The applier used item 9 last month only for other goods: picking it for goods 304 brings a tip. */
    @Test
    public void itemNotUsedBeforeForTheseGoodsBringsATip() {
        String recent = LocalDate.now().minusDays(10).toString();
        JSONObject out = ScreenRun.run(IntelligentExpenseItemPlugin.class, "{appParams:[{app:'10MYBGBYHXDU', org:1, values:{intelligentexpenseitem:'1'}}], store:{bos_org:[{id:1}], bos_user:[{id:2}],"
                + " er_expenseitemedit:[{id:9}], er_dailyreimbursebill:[{id:50, applier:{'@ref':'bos_user',id:2}, createtime:'" + recent + "',"
                + " expenseentryentity:[{id:501, expenseitem:{'@ref':'er_expenseitemedit',id:9}}], invoiceitementry:[{itementryid:501, goodscode:'999'}]}]},"
                + " bill:{entity:'er_dailyreimbursebill', values:{id:100, company:{'@ref':'bos_org',id:1}, applier:{'@ref':'bos_user',id:2},"
                + " expenseentryentity:[{id:101}], invoiceitementry:[{itementryid:101, goodscode:'304'}]}},"
                + " events:[{type:'f7', field:'expenseitem', row:0, selected:[9]}]}");
        assertEquals("tipNotification: 您近期未报销过该费用项目，请确认选择是否正确。\n", ScreenRun.shown(out));
    }
}
