package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ChangeApplierTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Confirming without an applier asks for one and keeps the dialog open; the applier picker takes sub-orgs. */
    @Test
    public void confirmWithoutApplierAsksForOne() {
        JSONObject out = ScreenRun.run(ChangeApplier.class, "{bill:{entity:'er_changeapplier', controls:{applier:'UserEdit'},"
                + "values:{applier:{'@ref':'bos_user'}}}, events:[{type:'click', key:'btnok'}]}");
        assertEquals("errorNotification: 请选择申请人。\n", ScreenRun.shown(out));
        assertEquals(false, out.getJSONObject("view").getBooleanValue("closed"));
        assertEquals(true, ScreenRun.control(out, "applier").getBooleanValue("includeAllSub"));
    }
}
