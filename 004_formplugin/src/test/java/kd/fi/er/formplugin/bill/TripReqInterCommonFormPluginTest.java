package kd.fi.er.formplugin.bill;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReqInterCommonFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Cancelling all trips first asks for confirmation and holds the operation back. */
    @Test
    public void cancelAllTripsAsksFirst() {
        String head = "applier:{'@ref':'bos_user',id:5}, company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7},"
                + "org:{'@ref':'bos_org',id:7}, costdept:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, billstatus:'A'";
        JSONObject out = ScreenRun.run(TripReqInterCommonFormPlugin.class, "{user:{id:5,name:'u'}, store:{bos_org:[{id:7,name:'O'}],"
                + "bd_currency:[{id:1,name:'CNY'}], bos_user:[{id:5,name:'u'}], er_stdconfig:[{id:1,key:'ABTest.InternationalTravel',value:'true'}],"
                + "er_tripreqbill_inter:[{id:90, billno:'R1', " + head + ", tripentry:[]}]}, bill:{entity:'er_tripreqbill_inter', id:90,"
                + "controls:{applier:'UserEdit', travelers:'MulBasedataEdit', multitravelers:'MulBasedataEdit', mulwayto:'BasedataEdit',"
                + "expenseitem:'BasedataEdit', bizitem:'BasedataEdit', tirpdate:'DateRangeEdit', fromadm:'BasedataEdit', toadm:'BasedataEdit',"
                + "tripentry:'CardEntry', ertripcitylist:'kd.bos.ext.form.control.CustomControl'}},"
                + "events:[{type:'operation', key:'alltripcancel'}]}");
        assertEquals("confirm: 整单行程将全部取消，确定取消吗？\n", ScreenRun.shown(out));
        JSONObject op = out.getJSONObject("view").getJSONArray("operations").getJSONObject(0);
        assertEquals(Boolean.TRUE, op.get("cancelled"));
    }
}
