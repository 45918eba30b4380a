package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class DailyBillMultiCurrencyAutoPayPluginTest {

    /**
     * Auto-pay per currency: the old payment row goes; the bill currency and the dollars get a row on the payee's
     * account in that currency; the euros, without an account, are paid in the bill currency row, as the tip says.
     */
    @Test
    public void eachCurrencyIsPaidOnItsPayeeAccount() {
        JSONObject out = ScreenRun.runFile(DailyBillMultiCurrencyAutoPayPlugin.class);
        JSONArray rows = ScreenRun.model(out).getJSONArray("accountentry");
        assertEquals(2, rows.size());
        assertEquals(901, rows.getJSONObject(0).getJSONObject("payer").getIntValue("id"));
        assertEquals(206, rows.getJSONObject(0).getIntValue("orireceiveamount"));
        assertEquals(902, rows.getJSONObject(1).getJSONObject("payer").getIntValue("id"));
        assertEquals("0123456789USD", rows.getJSONObject(1).getString("payeraccount"));
        assertEquals(100, rows.getJSONObject(1).getIntValue("orireceiveamount"));
        assertEquals("confirm: [Euro]币种没有自动产生收款信息，已按单据本位币换算收款。\n", ScreenRun.shown(out));
    }
}
