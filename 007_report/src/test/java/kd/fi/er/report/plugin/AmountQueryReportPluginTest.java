package kd.fi.er.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class AmountQueryReportPluginTest {

    private static JSONObject click(String field) {
        JSONObject in = JSON.parseObject("{'kind':'report','store':{"
                + "'bos_org':[{'id':100}],'bos_user':[{'id':7}],'bd_currency':[{'id':1}],'er_expenseitemedit':[{'id':31}],"
                + "'er_reimburseamount':[{'id':5,'company':{'@ref':'bos_org','id':100},'employee':{'@ref':'bos_user','id':7},"
                + "'currency':{'@ref':'bd_currency','id':1},'expenseitem':{'@ref':'er_expenseitemedit','id':31},'year':'2023',"
                + "'yeartotalamount':1000,'thisyearusedamount':400,'thistermbalanceamount':600}]},'events':["
                + "{'type':'query','queryPlugin':'" + AmountRowsQuery.class.getName() + "','filter':[{'propName':'dateyear_filter','value':'2023'}]},"
                + "{'type':'hyperLinkClick','key':'reportlistap','field':'" + field + "','row':0}]}");
        JSONObject out = Runner.run(AmountQueryReportPlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(0);
    }

    @Test
    public void yearTotalOpensTheAmountRecord() {
        JSONObject form = click("yeartotalamount");
        assertEquals("er_reimburseamount", form.getString("formId"));
        assertEquals(5L, form.getLongValue("pkId"));
    }

    @Test
    public void balanceStartsADailyReimbursementForThatAmount() {
        JSONObject form = click("thistermbalanceamount");
        assertEquals("er_dailyreimbursebill", form.getString("formId"));
        JSONObject params = form.getJSONObject("customParams");
        assertEquals(7L, params.getLongValue("applier"));
        assertEquals(31L, params.getLongValue("expenseitem"));
        assertEquals(0, new BigDecimal("600").compareTo(params.getBigDecimal("balanceamount")));
        assertTrue(params.getString("happendate"), params.getString("happendate").startsWith("2023-12-31"));
    }
}
