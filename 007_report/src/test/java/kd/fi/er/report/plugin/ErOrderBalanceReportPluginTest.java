/*
 * Runs the order balance report plugin in the stub runner with one hotel order and its hotel bill.
 * It first queries through ErOrderBalanceReport, then clicks the order number of the first report
 * row, and checks that only the hotel bill form opens. The click needs the query event before it,
 * because the row it names exists only in the queried result.
 */
package kd.fi.er.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.report.query.ErOrderBalanceReport;

public class ErOrderBalanceReportPluginTest {

    @Test
    public void clickedHotelOrderOpensItsBill() {
        JSONObject in = JSON.parseObject("{'kind':'report','store':{"
                + "'er_allorderbill':[{'id':1,'server':'CTRIP','ordernum':'H1','operationtype':'1','totalamount':10,'producttype':'1',"
                + "'checkingpayid':0,'invoiceid':0,'happenddate':'2024-01-01'}],"
                + "'er_hotelbill':[{'id':88,'ordernum':'H1'}]},'events':["
                + "{'type':'query','queryPlugin':'" + ErOrderBalanceReport.class.getName() + "'},"
                + "{'type':'hyperLinkClick','key':'reportlistap','field':'order_number','row':0}]}");
        JSONObject out = Runner.run(ErOrderBalanceReportPlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray forms = out.getJSONObject("view").getJSONArray("openedForms");
        assertEquals(out.toJSONString(), 1, forms.size());
        assertEquals("er_hotelbill", forms.getJSONObject(0).getString("formId"));
        // 88 is the id of the er_hotelbill row whose ordernum H1 matches the clicked order, not
        // the order's own id 1.
        assertEquals(88L, forms.getJSONObject(0).getLongValue("pkId"));
    }
}
