package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class FeeStandardSelectMobTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The picker lists the company's standards of the bill's business item and hands the chosen one back. */
    @Test
    public void chosenStandardGoesBackToTheBill() {
        JSONObject out = ScreenRun.run(FeeStandardSelectMob.class, "{store:{bos_org:[{id:7,name:'O'}], er_standardtype:[{id:9,name:'Hotel',number:'S9'}],"
                + "er_standard:[{id:21,stardardtype:{'@ref':'er_standardtype',id:9},enable:'1'},{id:22,stardardtype:{'@ref':'er_standardtype',id:9},enable:'1'},"
                + "{id:23,stardardtype:{'@ref':'er_standardtype',id:9},enable:'0'}]},"
                + "bill:{entity:'er_feestandardselect', parent:{entity:'er_dailyreimbursebill', values:{company:{'@ref':'bos_org',id:7},"
                + "bizitem:{'@ref':'er_standardtype',id:9}}}}, events:[{type:'rowClick', key:'entryentity', row:1},{type:'click', key:'fillbill'}]}");
        assertEquals(2, ScreenRun.model(out).getJSONArray("entryentity").size());
        JSONObject view = out.getJSONObject("view");
        assertEquals("[22]", view.getJSONArray("returnData").toJSONString());
        assertTrue(view.getBooleanValue("closed"));
    }
}
