package kd.fi.er.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.report.query.ExpenseDetailReportQuery;

public class ExpenseDetailReportPluginTest {

    private static JSONObject query(String filter) {
        JSONObject in = JSON.parseObject("{'kind':'report','bill':{'controls':{'pcurrency':'kd.bos.filter.SchemeFilterColumn',"
                + "'showtype':'kd.bos.filter.SchemeFilterColumn'}},'events':[{'type':'query','queryPlugin':'"
                + ExpenseDetailReportQuery.class.getName() + "','filter':" + filter + "}]}");
        return Runner.run(ExpenseDetailReportPlugin.class.getName(), in);
    }

    @Test
    public void currencyMayOnlyBeFilteredByEquals() {
        JSONObject out = query("[{'propName':'pcurrency.id','compareType':'in','value':'1'},"
                + "{'propName':'pstatisticaldimension','compareType':'IN','value':'costcompany'}]");
        assertEquals(out.toJSONString(), "kd.bos.exception.KDBizException", out.getJSONObject("error").getString("type"));
        assertTrue(out.getJSONObject("error").getString("message").contains("pcurrency"));
    }

    @Test
    public void aFilterFieldMayNotBeRepeated() {
        JSONObject out = query("[{'propName':'showtype','value':'1'},{'propName':'showtype','value':'0'}]");
        assertEquals(out.toJSONString(), "kd.bos.exception.KDBizException", out.getJSONObject("error").getString("type"));
        assertTrue(out.getJSONObject("error").getString("message").contains("showtype"));
    }
}
