package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class EnTrustReimburseEditTest {

    /** A stored entrust opened by someone else than its consignor becomes view-only, the save button hidden. */
    @Test
    public void othersSeeItReadOnly() {
        JSONObject out = ScreenRun.run(EnTrustReimburseEdit.class, "{user:{id:2}, store:{bos_user:[{id:1},{id:2}],"
                + "er_entrustreimburse:[{id:5, consignor:{'@ref':'bos_user', id:1}, trustee:{'@ref':'bos_user', id:2}}]},"
                + "bill:{entity:'er_entrustreimburse', id:5}}");
        JSONObject visible = ScreenRun.visible(out);
        assertFalse(visible.getBooleanValue("bar_save"));
        assertEquals(Boolean.TRUE, visible.getBoolean("consignor"));
    }
}
