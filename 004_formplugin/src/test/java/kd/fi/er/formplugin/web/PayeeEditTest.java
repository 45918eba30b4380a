package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class PayeeEditTest {

    /** A typed bank account is kept without its blanks. */
    @Test
    public void accountLosesItsBlanks() {
        JSONObject out = ScreenRun.run(PayeeEdit.class, "{bill:{entity:'er_payeer', values:{isemployee:false}},"
                + "events:[{type:'setValue', field:'payeraccount', value:'6222 0212 3456'}]}");
        assertEquals("622202123456", ScreenRun.model(out).getString("payeraccount"));
    }
}
