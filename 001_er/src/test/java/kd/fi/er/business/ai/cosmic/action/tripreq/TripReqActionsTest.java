package kd.fi.er.business.ai.cosmic.action.tripreq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.runner.Runner;

/**
 * AI actions on trip requests: create from the model's output, describe, forecast the vehicle.
 */
public class TripReqActionsTest {

    private static final String CITIES = "bd_admindivision:[{id:1,name:'深圳市',enable:'1',iscity:'1'},{id:2,name:'北京市',enable:'1',iscity:'1'}]";

    @Before
    public void setUp() {
        TripReqBillTypes.declare();
    }

    @After
    public void tearDown() {
        EntityMetadataCache.clear();
    }

    private static JSONObject run(Class<?> action, String input) {
        JSONObject out = Runner.run(action.getName(), JSON.parseObject(input));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out;
    }

    @Test
    public void createTripReqBillSavesTheTripsOfTheLastParsableAnswer() {
        String billInfo = JSON.toJSONString(new String[]{"not json",
                "{\"description\":\"北京开会\",\"tripentry\":[{\"from\":\"深圳\",\"to\":\"北京\",\"startdate\":\"2024-06-03\",\"enddate\":\"2024-06-05\"}]}"});
        JSONObject in = JSON.parseObject("{store:{" + CITIES + "}}");
        JSONObject params = new JSONObject();
        params.put("billInfo", billInfo);
        params.put("gaiChatSessionId", "chat-1");
        in.put("params", params);
        JSONObject out = Runner.run(CosmicCreateTripReqBillAction.class.getName(), in);
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));

        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("added").getJSONObject(0);
        assertEquals("北京开会", saved.getString("description"));
        JSONObject trip = saved.getJSONArray("tripentry").getJSONObject(0);
        assertEquals(1, trip.getJSONObject("from").getIntValue("id"));
        assertEquals(2, trip.getJSONObject("to").getIntValue("id"));
        assertEquals("2024-06-03 00:00:00", trip.getString("startdate"));
        assertEquals(saved.getString("id"), out.getJSONObject("returned").getString("billId"));
        assertEquals("chat-1", out.getJSONObject("storeChanges").getJSONObject("er_intel_agent_record").getJSONArray("added")
                .getJSONObject(0).getString("sessionid"));
    }

    @Test
    public void billTextDescribesEachTripAndTheForecastFields() {
        JSONObject out = run(CosmicGetTripReqBillTextAction.class, "{store:{" + CITIES + ", er_stdconfig:[{key:'cosmic.reqforecast',value:'2'}],"
                + " er_tripreqbill:[{id:91,description:'北京开会',tripentry:[{from:{'@ref':'bd_admindivision',id:1},"
                + "to:{'@ref':'bd_admindivision',id:2},startdate:'2024-06-03',enddate:'2024-06-05',vehicles:'2,1'}]}]},"
                + " params:{billId:'91', cycleNumber:'3'}}");
        String text = out.getJSONObject("returned").getString("billText");
        assertTrue(text, text.startsWith("申请事由：北京开会\r\n行程1：\r\n出差城市：深圳市 -> 北京市\r\n"));
        assertTrue(text, text.contains("交通工具：火车\r\n"));
        assertFalse(text, text.contains("预计金额："));
        assertTrue(text, text.endsWith("其中，交通工具字段由苍穹AI根据历史报销记录结合系统配置预估生成。\r\n请告知我您的下一步动作，编辑、提交。\r\n"));
    }

    @Test
    public void vehicleForecastFollowsTheUsersOwnHistory() {
        JSONObject out = run(CosmicForecastVehicleAction.class, "{store:{" + CITIES + ", er_stdconfig:[{key:'cosmic.reqforecast',value:'2'}],"
                + " er_tripreqbill:[{id:92,tripentry:[{from:{'@ref':'bd_admindivision',id:1},to:{'@ref':'bd_admindivision',id:2}},{seq:2}]}],"
                + " er_trainbill:[{id:1,passeger:1,departcity:'深圳',arrivecity:'北京',orderstatus:'1'},"
                + "{id:2,passeger:1,departcity:'深圳',arrivecity:'北京',orderstatus:'2'}],"
                + " er_planebill:[{id:3,sourcetravelerid:1,fromcityname:'深圳',tocityname:'北京',orderstatus:'40000'}]},"
                + " params:{billId:'92'}}");
        assertEquals("根据本人历史从深圳到北京的行程记录，智能匹配交通工具为火车。\n第2段行程的信息不完整无法有效推荐。",
                out.getJSONObject("returned").getString("resultStr"));
        JSONArray trips = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("changed")
                .getJSONObject(0).getJSONObject("fields").getJSONObject("tripentry").getJSONArray("new");
        assertEquals("2", trips.getJSONObject(0).getString("vehicles"));
        assertEquals("1", trips.getJSONObject(1).getString("vehicles"));
    }

    @Test
    public void tripAmountFallsBackToTheGivenDefaultWithoutHistory() {
        JSONObject out = run(CosmicForecastTripAmountAction.class, "{store:{" + CITIES + ", bd_currency:[{id:1,name:'人民币',sign:'¥',amtprecision:2}],"
                + " er_tripreqbill:[{id:93,currency:{'@ref':'bd_currency',id:1},tripentry:[{from:{'@ref':'bd_admindivision',id:1},"
                + "to:{'@ref':'bd_admindivision',id:2},startdate:'2024-06-03',enddate:'2024-06-05'}]}]},"
                + " params:{billId:'93', defValue:'800'}}");
        assertFalse(out.getJSONObject("returned").containsKey("resultStr"));
        JSONObject fields = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("changed")
                .getJSONObject(0).getJSONObject("fields");
        assertEquals(800, fields.getJSONObject("amount").getIntValue("new"));
        assertEquals(800, fields.getJSONObject("tripentry").getJSONArray("new").getJSONObject(0).getIntValue("tripamount"));
    }

    @Test
    public void availableRequestsAreOfferedOnACheckboxCard() {
        // the user's department 100 belongs to company 10; both approved requests are offered to choose from
        JSONObject out = run(CosmicQueryAvailableReqBillAction.class, "{user:{id:1}, appCache:{er:{ErAIs1:'window-1'}},"
                + " store:{bos_org_pattern:[{id:1,patterntype:'1'}], bos_org:[{id:10,orgpattern:1},{id:100,parent:10}],"
                + " bos_user:[{id:1,name:'张三',entryentity:[{dpt:{'@ref':'bos_org',id:100},ispartjob:false}]}], " + CITIES + ","
                + " er_tripreqbill:[{id:96,billno:'SQ-96',billstatus:'E',applier:1,tripentry:[{from:{'@ref':'bd_admindivision',id:1},"
                + "to:{'@ref':'bd_admindivision',id:2},startdate:'2024-06-03',enddate:'2024-06-05'}]},"
                + "{id:97,billno:'SQ-97',billstatus:'G',applier:1,tripentry:[{from:{'@ref':'bd_admindivision',id:2},"
                + "to:{'@ref':'bd_admindivision',id:1},startdate:'2024-06-10',enddate:'2024-06-11'}]},"
                + "{id:98,billno:'SQ-98',billstatus:'A',applier:1}]}, params:{sessionid:'s1'}}");
        assertFalse(out.getJSONObject("returned").containsKey("billids"));
        JSONObject sent = out.getJSONArray("messagesSent").getJSONObject(0);
        assertEquals("window-1", sent.getString("receiver"));
        JSONObject card = sent.getJSONObject("message");
        assertEquals("checkboxCard", card.getString("status"));
        JSONArray options = card.getJSONObject("message").getJSONObject("checkbox").getJSONArray("option");
        assertEquals("深圳市->北京市", options.getJSONObject(0).getString("title"));
        assertEquals("2024-06-10->2024-06-11", options.getJSONObject(1).getString("subtitle"));
        assertEquals(2, options.size());
    }
}
