package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class PayeeEditOrgFilterTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The plug-in only registers its listeners: opening the payee form shows and changes nothing. */
    @Test
    public void openingShowsNothing() {
        JSONObject out = ScreenRun.run(PayeeEditOrgFilter.class, "{store:{bos_org:[{id:100,name:'Org'}]},"
                + "bill:{entity:'er_payeer', kind:'bill', values:{name:'Zhang', createorg:{'@ref':'bos_org',id:100}}}}");
        assertEquals("", ScreenRun.shown(out));
        assertTrue(ScreenRun.opened(out).isEmpty());
        assertEquals("Zhang", ScreenRun.model(out).getString("name"));
    }
}
