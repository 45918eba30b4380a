package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReqInterSelectBillListTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Picking requests for a reimbursement lists the applier's own requests, and those they travel on, in the bill's currency. */
    @Test
    public void listsTheAppliersAndTravelersRequestsInTheBillCurrency() {
        JSONObject out = ScreenRun.run(TripReqInterSelectBillList.class, "{store:{bos_org:[{id:7,name:'O'}], bd_currency:[{id:1,name:'CNY'},{id:2,name:'USD'}],"
                + "bos_user:[{id:5,name:'u'},{id:6,name:'v'}], er_tripreqbill_inter:["
                + "{id:31,billno:'R1',applier:{'@ref':'bos_user',id:5},currency:{'@ref':'bd_currency',id:1}},"
                + "{id:32,billno:'R2',applier:{'@ref':'bos_user',id:6},currency:{'@ref':'bd_currency',id:1},tripentry:[{travelers:[{fbasedataid:{'@ref':'bos_user',id:5}}]}]},"
                + "{id:34,billno:'R4',applier:{'@ref':'bos_user',id:6},currency:{'@ref':'bd_currency',id:1},tripentry:[{travelers:[{fbasedataid:{'@ref':'bos_user',id:6}}]}]},"
                + "{id:33,billno:'R3',applier:{'@ref':'bos_user',id:5},currency:{'@ref':'bd_currency',id:2}}]},"
                + "bill:{entity:'er_tripreqbill_inter', parent:{entity:'er_tripreimbursebill', values:{applier:{'@ref':'bos_user',id:5},"
                + "company:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, tripentry:[]}}}}");
        assertEquals("[31,32]", out.getJSONObject("list").getJSONArray("rows").toJSONString());
    }
}
