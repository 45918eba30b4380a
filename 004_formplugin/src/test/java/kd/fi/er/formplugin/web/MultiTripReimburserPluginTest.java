package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class MultiTripReimburserPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Payment rows per traveler: the old rows go, and a traveler without a default account is named for manual entry. */
    @Test
    public void travelerWithoutAccountIsNamed() {
        JSONObject out = ScreenRun.run(MultiTripReimburserPlugin.class, "{store:{bos_user:[{id:5,name:'u'},{id:6,name:'v'}]},"
                + "bill:{entity:'er_tripreimbursebill', values:{applier:{'@ref':'bos_user',id:5}, accountentry:[{orireceiveamount:9.00}],"
                + "tripentry:[{travelers:[{fbasedataid:{'@ref':'bos_user',id:6}, fbasedataid_id:6}], entryentity:[{entryappamount:100.00}]}]}},"
                + "events:[{type:'itemClick', key:'advcontoolbarap2', item:'multravelersrecipt'}]}");
        assertEquals(0, ScreenRun.model(out).getJSONArray("accountentry").size());
        assertEquals("confirm: [v]未自动产生收款信息，请手工添加。\n", ScreenRun.shown(out));
    }
}
