package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReqSectionTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * A new trip section opened from a trip request numbers its row after the request's rows, takes the applier as
     * traveller and the given city as departure, and, the request naming travellers, asks for the expense item.
     */
    @Test
    public void newSectionFollowsTheRequest() {
        JSONObject out = ScreenRun.run(TripReqSection.class, "{store:{bd_currency:[{id:1,name:'CNY',amtprecision:2}],"
                + " bos_user:[{id:5,name:'Li Lei'}], bos_org:[{id:100,name:'Org'}], bd_admindivision:[{id:7,name:'Beijing'}],"
                // a stored section declares the section's fields
                + " er_tripreqsection:[{id:999, currency:{'@ref':'bd_currency',id:1}, bizdate:'2026-01-01', iscurrency:false,"
                + "  istravelers:false, isloan:false, ismulwayto:false, billstatus:'A',"
                + "  tripentry:[{index:0, triporiamount:0.00, tripamount:0.00, tripexchangerate:1.0, startdate:'2026-01-01',"
                + "   enddate:'2026-01-01', tripday:0, from:{'@ref':'bd_admindivision',id:7}, to:{'@ref':'bd_admindivision',id:7},"
                + "   tripcurrency:{'@ref':'bd_currency',id:1}, rcurrency:{'@ref':'bd_currency',id:1},"
                + "   entrycostdept:{'@ref':'bos_org',id:100}, entrycostcompany:{'@ref':'bos_org',id:100}, company:{'@ref':'bos_org',id:100}}]}]},"
                + "bill:{entity:'er_tripreqsection', kind:'mobilebill', customParams:{isquerybudget:false, to:'7'}, values:{},"
                + " parent:{entity:'er_tripreqbill', values:{company:{'@ref':'bos_org',id:100}, org:{'@ref':'bos_org',id:100},"
                + "  currency:{'@ref':'bd_currency',id:1}, billstatus:'A', applier:{'@ref':'bos_user',id:5},"
                + "  costdept:{'@ref':'bos_org',id:100}, costcompany:{'@ref':'bos_org',id:100}, istravelers:true, isloan:false,"
                + "  ismulwayto:false, bizdate:'2026-01-05', tripentry:[{index:1}]}}}}");
        JSONObject row = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0);
        assertEquals(2, row.getIntValue("index"));
        assertEquals("[5]", row.getJSONArray("travelers").toJSONString());
        assertEquals("Beijing", row.getJSONObject("from").getString("name"));
        assertEquals("CNY", row.getJSONObject("tripcurrency").getString("name"));
        JSONObject card = ScreenRun.control(out, "tripentry");
        assertEquals(Boolean.TRUE, card.get("tripexpenseitem[0].visible"));
        assertEquals(Boolean.FALSE, card.get("budgetamount[0].visible"));
        assertEquals(Boolean.TRUE, ScreenRun.control(out, "tripexpenseitem").get("mustInput"));
    }
}
