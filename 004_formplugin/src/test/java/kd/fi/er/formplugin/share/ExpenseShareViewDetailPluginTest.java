package kd.fi.er.formplugin.share;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ExpenseShareViewDetailPluginTest {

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
