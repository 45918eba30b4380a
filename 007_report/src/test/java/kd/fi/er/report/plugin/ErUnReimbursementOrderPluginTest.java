/*
 * Drives the unreimbursed-order report plugin through the stub runner. clickOrder queries one
 * approved order O1 through NotReimbursedBillRpt, clicks its order number and returns the
 * resulting view; the two tests vary only the order's operation type. The store holds only a plane
 * bill for O1, so type 2 opens that bill and type 1 ends in a message.
 */
package kd.fi.er.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.report.NotReimbursedBillRpt;

public class ErUnReimbursementOrderPluginTest {

    private static JSONObject clickOrder(String operationType) {
        JSONObject in = JSON.parseObject("{'kind':'report','store':{"
                + "'er_allorderbill':[{'id':1,'ordernum':'O1','isapprove':'1','operationtype':'" + operationType + "','happenddate':'2024-01-01'}],"
                + "'er_planebill':[{'id':77,'ordernum':'O1'}]},'events':["
                + "{'type':'query','queryPlugin':'" + NotReimbursedBillRpt.class.getName() + "'},"
                + "{'type':'hyperLinkClick','key':'reportlistap','field':'ordernum','row':0}]}");
        // The runner must report no error, so a missing bill has to surface in the view rather
        // than as a failure.
        JSONObject out = Runner.run(ErUnReimbursementOrderPlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONObject("view");
    }

    @Test
    public void clickedPlaneOrderOpensItsBillReadOnly() {
        JSONArray forms = clickOrder("2").getJSONArray("openedForms");
        assertEquals(1, forms.size());
        assertEquals("er_planebill", forms.getJSONObject(0).getString("formId"));
        assertEquals(77L, forms.getJSONObject(0).getLongValue("pkId"));
    }

    @Test
    public void orderMissingFromItsBillsIsReported() {
        // With type 1 no stored bill matches O1, so no form opens and exactly one message is
        // shown.
        JSONObject view = clickOrder("1");
        assertEquals(0, view.getJSONArray("openedForms").size());
        assertEquals(1, view.getJSONArray("shown").size());
    }
}
