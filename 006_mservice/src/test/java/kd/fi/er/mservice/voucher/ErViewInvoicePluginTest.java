package kd.fi.er.mservice.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ErViewInvoicePluginTest {

    @Test
    public void eachAskedBillGetsAResultAndOtherBillTypesNone() {
        JSONObject in = JSON.parseObject("{'kind':'invoiceview','store':{'er_dailyreimbursebill':[{'id':1,'billno':'D1'}]},"
                + "'params':{'er_dailyreimbursebill':[1,2],'er_dailyloanbill':[5]}}");
        JSONObject out = Runner.run(ErViewInvoicePlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray results = out.getJSONArray("returned");
        assertEquals(2, results.size());
        JSONObject missing = results.getJSONObject(0);
        assertEquals(2L, missing.getLongValue("billId"));
        assertFalse(missing.getBooleanValue("success"));
        assertEquals("未查询到单据信息。", missing.getString("errorMsg"));
        JSONObject withoutInvoice = results.getJSONObject(1);
        assertEquals(1L, withoutInvoice.getLongValue("billId"));
        assertEquals("er_dailyreimbursebill", withoutInvoice.getString("entityId"));
        assertFalse(withoutInvoice.getBooleanValue("success"));
    }
}
