/*
 * Exercises the international trip request picking list, opened under a trip reimbursement bill as
 * its parent. Each test seeds a store of orgs, currencies, users and requests, and checks which
 * request ids the list rows hold. The second test also seeds an app parameter, SQL tables and bill
 * links. The metadata cache is cleared before each test so entity types come from that test's own
 * input.
 */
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
        // Worked case against parent applier 5 and currency 1: R1 (31) has applier 5 and currency
        // 1, so it is in. R2 (32) lists user 5 as a traveler, so it is in. R4 (34) has applier 6
        // and only traveler 6, so it is out. R3 (33) has applier 5 but currency 2, so it is out.
        JSONObject out = ScreenRun.run(TripReqInterSelectBillList.class, "{store:{bos_org:[{id:7,name:'O'}], bd_currency:[{id:1,name:'CNY'},{id:2,name:'USD'}],"
                + "bos_user:[{id:5,name:'u'},{id:6,name:'v'}], er_tripreqbill_inter:["
                + "{id:31,billno:'R1',applier:{'@ref':'bos_user',id:5},currency:{'@ref':'bd_currency',id:1}},"
                + "{id:32,billno:'R2',applier:{'@ref':'bos_user',id:6},currency:{'@ref':'bd_currency',id:1},tripentry:[{travelers:[{fbasedataid:{'@ref':'bos_user',id:5}}]}]},"
                + "{id:34,billno:'R4',applier:{'@ref':'bos_user',id:6},currency:{'@ref':'bd_currency',id:1},tripentry:[{travelers:[{fbasedataid:{'@ref':'bos_user',id:6}}]}]},"
                + "{id:33,billno:'R3',applier:{'@ref':'bos_user',id:5},currency:{'@ref':'bd_currency',id:2}}]},"
                + "bill:{entity:'er_tripreqbill_inter', parent:{entity:'er_tripreimbursebill', values:{applier:{'@ref':'bos_user',id:5},"
                + "company:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, tripentry:[]}}}}");
        // Rows are compared as JSON text, so both the ids and their order 31, 32 must match.
        assertEquals("[31,32]", out.getJSONObject("list").getJSONArray("rows").toJSONString());
    }

    /**
     * One bill per request (company 7's parameter 0): a request already pushed to a trip reimbursement stays out when
     * another request's card-grid bill is still open, and a request whose only card-grid bill was discarded comes back.
     */
    @Test
    public void reimbursedRequestStaysOutBesideCardGridBills() {
        // Setup: company 7 has reqbilltoreimbursecount '0'. Two link tables are created by SQL,
        // one holding 31 and the other 32 and 35. Each request links to one downstream bill, and
        // the card-grid bills 81 and 82 carry statuses 'H' and 'A'.
        JSONObject out = ScreenRun.run(TripReqInterSelectBillList.class, "{store:{bos_org:[{id:7,name:'O'}], bd_currency:[{id:1,name:'CNY'}],"
                + "bos_user:[{id:5,name:'u'}], er_tripreqbill_inter:["
                + "{id:31,billno:'R1',applier:{'@ref':'bos_user',id:5},currency:{'@ref':'bd_currency',id:1}},"
                + "{id:32,billno:'R2',applier:{'@ref':'bos_user',id:5},currency:{'@ref':'bd_currency',id:1}},"
                + "{id:35,billno:'R5',applier:{'@ref':'bos_user',id:5},currency:{'@ref':'bd_currency',id:1}}],"
                + "er_tripreimburse_cardgrid:[{id:81,billstatus:'H'},{id:82,billstatus:'A'}]},"
                + "appParams:[{app:'10MYBGBYHXDU', org:7, values:{reqbilltoreimbursecount:'0'}}],"
                + "sql:['create table t_er_nreimapplyentry_lk (fsbillid bigint)', 'create table t_er_ntripreimburse_lk (fsbillid bigint)',"
                + "'insert into t_er_ntripreimburse_lk values (31)', 'insert into t_er_nreimapplyentry_lk values (32), (35)'],"
                + "links:[{source:'er_tripreqbill_inter', sourceId:31, target:'er_tripreimbursebill', targetId:71},"
                + "{source:'er_tripreqbill_inter', sourceId:32, target:'er_tripreimburse_cardgrid', targetId:81},"
                + "{source:'er_tripreqbill_inter', sourceId:35, target:'er_tripreimburse_cardgrid', targetId:82}],"
                + "bill:{entity:'er_tripreqbill_inter', parent:{entity:'er_tripreimbursebill', values:{applier:{'@ref':'bos_user',id:5},"
                + "company:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, tripentry:[]}}}}");
        // Only 32 remains. Request 31 links to trip reimbursement 71, and 35's card-grid bill 82
        // has status 'A', so both stay out. The only card-grid bill of 32, bill 81, has status
        // 'H', so 32 comes back.
        assertEquals("[32]", out.getJSONObject("list").getJSONArray("rows").toJSONString());
    }
}
