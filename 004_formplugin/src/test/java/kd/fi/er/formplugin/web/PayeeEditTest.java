package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class PayeeEditTest {

    /** An outside payee typed by a user of department 101 is saved under the department's company 100, its account without blanks. */
    @Test
    public void outsidePayeeIsSavedUnderTheUsersCompany() {
        JSONObject out = ScreenRun.runFile(PayeeEdit.class);
        assertEquals("", ScreenRun.shown(out));
        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_payeer").getJSONArray("added").getJSONObject(0);
        assertEquals(100L, saved.getJSONObject("createorg").getLongValue("id"));
        assertEquals("6222021234567890", saved.getString("payeraccount"));
        assertEquals("Acme Supplies Ltd", saved.getString("payeraccountname"));
    }
}
