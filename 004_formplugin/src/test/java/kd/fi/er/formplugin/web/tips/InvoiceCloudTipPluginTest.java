/*
 * Runs the invoice cloud tip plugin through the stub Runner on a daily reimbursement bill whose
 * save operation carries the invoice cloud save plugin. It then checks the failed operation result
 * and the single notification shown. The store holds an enabled invoice cloud config for org 7 and
 * two bills; only bill 11, which has two invoice rows, is opened.
 */
package kd.fi.er.formplugin.web.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class InvoiceCloudTipPluginTest {

    /** When the invoice cloud fails during save, the failed save shows the invoice cloud error with the reason as its detail. */
    @Test
    public void failedInvoiceCloudSaveShowsTheInvoiceCloudError() {
        // Header fields shared by both stored bills: company and cost company 7, creator user 100
        // and bill status 'A'.
        String bill = "'company':{'@ref':'bos_org','id':7},'costcompany':{'@ref':'bos_org','id':7},'creator':{'@ref':'bos_user','id':100},'billstatus':'A'";
        JSONObject in = JSON.parseObject("{'user':{'id':100,'name':'Zhang'},'org':7,'store':{'bos_org':[{'id':7}],'bos_user':[{'id':100}],"
                + "'er_bd_kdinvoicecloudcfg':[{'id':10,'org':{'@ref':'bos_org','id':7},'enable':true,'client_id':'c1','client_secret':'s1',"
                + "'firmname':'East Trading','taxregnum':'91440300MA5F000001','encrypt_key':'k1',"
                + "'reimed_ci':'1','namenotmatch_ci':'1','taxnumnotmatch_ci':'1','checknotpass_ci':'1','buyernamele5_ci':'1'}],"
                + "'er_dailyreimbursebill':[{'id':11,'billno':'D-001'," + bill + ",'invoiceentry':[{'id':201,'serialno':'SN-1','invoicefrom':'1'},"
                + "{'id':202,'serialno':'SN-2','invoicefrom':'1'}]},{'id':12,'billno':'D-002'," + bill + "}]},"
                + "'bill':{'entity':'er_dailyreimbursebill','id':11},"
                + "'operations':{'er_dailyreimbursebill':{'save':{'type':'save','plugins':['kd.fi.er.opplugin.invoicecloud.kingdee.BillSavePlugin']}}},"
                + "'events':[{'type':'operation','key':'save','operationType':'save'}]}");
        // The plugin is passed by class name, and the save is expected to fail inside the invoice
        // cloud call. Each assertion passes the output JSON as its message, so a mismatch shows
        // the whole run.
        JSONObject out = Runner.run(InvoiceCloudTipPlugin.class.getName(), in);
        assertEquals(out.toJSONString(), false, out.getJSONObject("operationResult").getBoolean("success"));
        JSONArray shown = out.getJSONObject("view").getJSONArray("shown");
        assertEquals(shown.toJSONString(), 1, shown.size());
        assertEquals(shown.toJSONString(), "errorNotification", shown.getJSONObject(0).getString("kind"));
        assertTrue(shown.getJSONObject(0).getString("text").startsWith("发票云返回异常，请重试或联系管理员。"));
        // The detail text must carry D-001, the number of the opened bill, not that of the second
        // stored bill D-002.
        assertTrue(shown.getJSONObject(0).getString("text").contains("D-001"));
    }
}
