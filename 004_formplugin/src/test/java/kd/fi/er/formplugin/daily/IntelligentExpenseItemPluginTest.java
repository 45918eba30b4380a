package kd.fi.er.formplugin.daily;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class IntelligentExpenseItemPluginTest {

    /** The applier used item 9 last month for goods 1060101 only: picking item 10 for other goods brings a tip, item 9 none. */
    @Test
    public void itemNotUsedBeforeForTheseGoodsBringsATip() {
        JSONObject in = ScreenRun.input(IntelligentExpenseItemPlugin.class);
        in.getJSONObject("store").getJSONArray("er_dailyreimbursebill").getJSONObject(0).put("createtime", LocalDate.now().minusDays(10).toString());
        JSONObject out = ScreenRun.run(IntelligentExpenseItemPlugin.class, in.toJSONString());
        assertEquals("tipNotification: 您近期未报销过该费用项目，请确认选择是否正确。\n", ScreenRun.shown(out));
    }
}
