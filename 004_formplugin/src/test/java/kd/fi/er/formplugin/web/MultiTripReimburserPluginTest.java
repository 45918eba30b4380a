package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class MultiTripReimburserPluginTest {

    /**
     * Payment rows per traveler: the old rows go; the traveler of the first trip gets a personal payee row on his
     * default account for the trip's amounts, with the trip's cost company; one without an account is named.
     */
    @Test
    public void travelersGetPayeeRowsOnTheirDefaultAccounts() {
        JSONObject out = ScreenRun.runFile(MultiTripReimburserPlugin.class);
        JSONArray rows = ScreenRun.model(out).getJSONArray("accountentry");
        assertEquals(1, rows.size());
        JSONObject row = rows.getJSONObject(0);
        assertEquals(701, row.getJSONObject("payer").getIntValue("id"));
        assertEquals("6222000066660001", row.getString("payeraccount"));
        assertEquals(180, row.getIntValue("receiveamount"));
        assertEquals(1, row.getJSONObject("acccostcompany").getIntValue("id"));
        assertEquals("confirm: [Sun]未自动产生收款信息，请手工添加。\n", ScreenRun.shown(out));
    }
}
