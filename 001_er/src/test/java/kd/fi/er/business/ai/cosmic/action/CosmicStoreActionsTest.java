/*
 * Runs AI actions of kind "gpt" on store rows, app cache entries and workflow records. It checks
 * both what they return and which store rows they remove. run() hands back the whole output so
 * tests can read "storeChanges" as well as "returned".
 */
package kd.fi.er.business.ai.cosmic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.business.ai.cosmic.action.billProcess.CosmicGetBillProcessAciton;
import kd.fi.er.business.ai.cosmic.action.billProcess.CosmicGetBillProcessDetailAciton;

/**
 * AI actions that answer from the store, the app cache and the workflow records, run the way the assistant calls them.
 */
public class CosmicStoreActionsTest {

    /**
     * Any run that is not of kind "gpt", or that carries an error, fails here before the test's
     * own assertions.
     */
    private static JSONObject run(Class<?> action, String input) {
        JSONObject out = Runner.run(action.getName(), JSON.parseObject(input));
        assertEquals("gpt", out.getString("kind"));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out;
    }

    @Test
    public void checkTripBookedBlocksOnlyTheSameBookedAgent() {
        // In plan 5 the hotel agent is booked and the outbound flight agent is not.
        String store = "store:{er_agent_recommendplan:[{billid:5, entryentity:[{agentnumber:'hotelBook', isbook:true},"
                + "{agentnumber:'flightGoBook', isbook:false}]}]}";
        JSONObject booked = run(CosmicCheckTripBookedAction.class, "{" + store + ", params:{billId:'5', agentNumber:'hotelBook'}}");
        assertEquals("申请单已预订酒店,不支持再次预订。", booked.getJSONObject("returned").getString("errorMsg"));
        // For an agent not yet booked, the answer has no errorMsg key at all.
        JSONObject free = run(CosmicCheckTripBookedAction.class, "{" + store + ", params:{billId:'5', agentNumber:'flightGoBook'}}");
        assertFalse(free.getJSONObject("returned").containsKey("errorMsg"));
    }

    @Test
    public void getLocationReadsTheSessionCity() {
        String cache = "appCache:{er:{ErAILocations1:'上海'}}";
        assertEquals("上海", run(CosmicGetLocationAction.class, "{" + cache + ", params:{sessionId:'s1'}}").getJSONObject("returned").getString("city"));
        // With no app cache, session s2 gets an empty city, not null.
        assertEquals("", run(CosmicGetLocationAction.class, "{params:{sessionId:'s2'}}").getJSONObject("returned").getString("city"));
    }

    @Test
    public void getSuccessBillKeepsTheLastBillAndDeletesTheOthers() {
        // billid, billid1 and billid2 name three bills. The last one (13) is kept, together with
        // its billIFrameUrl2.
        JSONObject out = run(CosmicGetSuccessBillAction.class, "{store:{er_tripreqbill:[{id:11,billno:'A'},{id:12,billno:'B'},{id:13,billno:'C'}]},"
                + " params:{billid:'11', billid1:'12', billid2:'13', entityName:'er_tripreqbill', billIFrameUrl2:'url13'}}");
        assertEquals("13", out.getJSONObject("returned").getString("billid"));
        assertEquals("url13", out.getJSONObject("returned").getString("billIFrameUrl"));
        // The other two bills, 11 and 12, are deleted.
        assertEquals(2, out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("removed").size());

        // Without entityName the action stops with an error message and deletes nothing.
        JSONObject missing = run(CosmicGetSuccessBillAction.class, "{params:{billid:'11'}}");
        assertEquals("entityName is null", missing.getJSONObject("returned").getString("errorMsg"));
    }

    @Test
    public void hotelLandmarkComesFromTheAgentRecord() {
        // extra_info_tag is a JSON string. The landmark of its first trip entry has spaces around
        // it, which the action trims.
        String store = "store:{er_intel_agent_record:[{billid:7, extra_info_tag:'{\"tripentry\":[{\"landmark\":\" 西湖 \"}]}'}]}";
        assertEquals("西湖", run(CosmicHotelLandmarkOutput.class, "{" + store + ", params:{billid:'7'}}").getJSONObject("returned").getString("landmark"));
        // No record has bill 8, so "landmark" is present with a null value rather than absent.
        JSONObject none = run(CosmicHotelLandmarkOutput.class, "{" + store + ", params:{billid:'8'}}").getJSONObject("returned");
        assertTrue(none.containsKey("landmark") && none.get("landmark") == null);
    }

    @Test
    public void warmReminderAnswersNothing() {
        // The action answers with an empty object.
        assertTrue(run(CosmicWarmReminderAction.class, "{params:{billId:'1'}}").getJSONObject("returned").isEmpty());
    }

    @Test
    public void billProcessDetailListsTheWorkflowRecordsOfTheUsersBill() {
        // The file input yields bill TR-21 with three workflow records, in order, the second being
        // 部门经理审批.
        JSONObject out = Runner.runFile(CosmicGetBillProcessDetailAciton.class.getName(),
                java.nio.file.Paths.get("src/test/resources/runs/CosmicGetBillProcessDetailAciton.json"));
        JSONObject detail = JSON.parseObject(out.getJSONObject("returned").getString("detail_msg"));
        assertEquals("TR-21", detail.getString("billno"));
        assertEquals(3, detail.getJSONArray("processDetail").size());
        assertEquals("部门经理审批", detail.getJSONArray("processDetail").getJSONObject(1).getString("activityName"));

        // TR-2 is applied for by user 99.
        String store = "store:{er_tripreqbill:[{id:21,billno:'TR-1',billstatus:'B',applier:1},{id:22,billno:'TR-2',billstatus:'B',applier:99}]}";
        JSONObject notMine = run(CosmicGetBillProcessDetailAciton.class, "{" + store + ", action:'getBillProcessDetailAciton',"
                + " params:{query_param:'{\"entity\":\"er_tripreqbill\",\"billno\":\"TR-2\"}'}}");
        // Asked for TR-2 by bill number, the action finds no valid bill.
        assertEquals("没有查询到有效单据信息。", notMine.getJSONObject("returned").getString("errorMsg"));
    }

    @Test
    public void billProcessListsTheUsersMatchingBillsWithTheirCurrentNodes() {
        // Workflow records are keyed by bill id, so bill 31 carries its current node and
        // participant.
        String store = "workflow:{'31':{nodes:[{currentNodeName:'财务审核',participantName:'李四'}]}},"
                + " store:{er_dailyreimbursebill:[{id:31,billno:'BX-1',billstatus:'B',description:'北京出差打车',applier:1,createtime:'2024-05-02'},"
                + "{id:32,billno:'BX-2',billstatus:'B',description:'上海餐费',applier:1,createtime:'2024-05-03'},"
                + "{id:33,billno:'BX-3',billstatus:'B',description:'北京住宿',applier:2,createtime:'2024-05-04'}]}";
        // The description filter 北京 matches BX-1 and BX-3. BX-3 has applier 2, so only BX-1 is
        // expected back.
        JSONObject out = run(CosmicGetBillProcessAciton.class, "{" + store + ", action:'getBillProcessAciton',"
                + " params:{query_param:'{\"entity\":\"er_dailyreimbursebill\",\"description\":\"北京\"}'}}");
        JSONObject bills = JSON.parseObject(out.getJSONObject("returned").getString("process_msg"));
        // The result is keyed by bill number, one key per matching bill.
        assertEquals(1, bills.size());
        JSONObject bill = bills.getJSONObject("BX-1");
        assertEquals("财务审核", bill.getJSONArray("processInfo").getJSONObject(0).getString("currentNodeName"));
        assertEquals("李四", bill.getJSONArray("processInfo").getJSONObject(0).getString("participantName"));
    }
}
