package kd.fi.er.formplugin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ExpenseShareViewDetailPluginTest {

    /**
     * The preview of a bill shared beforehand evenly by org: each of its two expense rows gives one detail row per
     * rule, with the rule's cost org and the row's expense item, currency and half its amount.
     */
    @Test
    public void eachExpenseRowIsSharedEvenlyOverTheRules() {
        JSONArray rows = ScreenRun.model(ScreenRun.runFile(ExpenseShareViewDetailPlugin.class)).getJSONArray("expenseentryentity");
        assertEquals(4, rows.size());
        assertEquals(50, rows.getJSONObject(0).getIntValue("sdexpenseamount"));
        assertEquals(2, rows.getJSONObject(0).getJSONObject("sdentrycostdept").getIntValue("id"));
        assertEquals(3, rows.getJSONObject(1).getJSONObject("sdentrycostdept").getIntValue("id"));
        assertEquals(31, rows.getJSONObject(1).getJSONObject("sdexpenseitem").getIntValue("id"));
        assertEquals(1, rows.getJSONObject(1).getJSONObject("sdentrycurrency").getIntValue("id"));
        assertEquals(25, rows.getJSONObject(3).getIntValue("sdexpenseamount"));
    }

    /** Sharing beforehand, 2 expense rows x 2 rules = 4 detail rows is over a limit of 3: the view says so. */
    @Test
    public void tooManyDetailRowsAreRefused() {
        JSONObject out = ScreenRun.run(ExpenseShareViewDetailPlugin.class,
                "{store:{er_stdconfig:[{key:'ShareDetailEntryMaxValue',value:'3'}]}, bill:{entity:'er_expensesharedetail',"
                        + " parent:{entity:'er_dailyreimbursebill', values:{isbeforeshare:true,"
                        + " expenseentryentity:[{expenseamount:1.0},{expenseamount:2.0}], expenseentryentity_rule:[{ruleamount:1.0},{ruleamount:2.0}]}}}}");
        assertTrue(ScreenRun.shown(out), ScreenRun.shown(out).contains("tipNotification: 生成摊销明细行数不允许超过3"));
    }
}
