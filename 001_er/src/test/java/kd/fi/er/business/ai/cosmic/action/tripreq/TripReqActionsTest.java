/*
 * Each test feeds an action a JSON input, either a resource named after the action or an inline
 * string, and reads what it returned, what it wrote to the store under storeChanges (added rows,
 * or changed rows with old and new field values) and what it sent as messages. Inline inputs
 * declare base data and link rows to it with '@ref' objects naming the table and id. Both run
 * helpers fail the test as soon as the output carries an "error" key, with its text as the
 * message.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * AI actions on trip requests: create from the model's output, describe, forecast the vehicle.
 */
public class TripReqActionsTest {

    /**
     * Store fragment spliced into inline inputs; ids 1 and 2 are the cities that trip rows
     * reference in their from and to fields.
     */
    private static final String CITIES = "bd_admindivision:[{id:1,name:'深圳市',enable:'1',iscity:'1'},{id:2,name:'北京市',enable:'1',iscity:'1'}]";

    /**
     * Inline variant: parses the given string itself, so a test states its whole store in place.
     */
    private static JSONObject run(Class<?> action, String input) {
        JSONObject out = Runner.run(action.getName(), JSON.parseObject(input));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out;
    }

    /** Runs the action on its input kept beside this test ({@code runs/<action's simple name>.json}). */
    private static JSONObject run(Class<?> action) throws IOException {
        // The leading slash makes the path absolute on the classpath, so the file sits under runs/
        // at the test resource root.
        JSONObject in = JSON.parseObject(TripReqActionsTest.class.getResourceAsStream("/runs/" + action.getSimpleName() + ".json"), JSONObject.class);
        JSONObject out = Runner.run(action.getName(), in);
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out;
    }

    @Test
    public void createTripReqBillSavesTheTripsOfTheLastParsableAnswer() throws IOException {
        JSONObject out = run(CosmicCreateTripReqBillAction.class);

        // The new bill is the first row added to er_tripreqbill; its id is made during the run, so
        // it is compared with returned billId rather than with a literal.
        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("added").getJSONObject(0);
        assertEquals("北京上海客户拜访", saved.getString("description"));
        JSONArray trips = saved.getJSONArray("tripentry");
        assertEquals(2, trips.size());
        assertEquals(1, trips.getJSONObject(0).getJSONObject("from").getIntValue("id"));
        assertEquals(2, trips.getJSONObject(0).getJSONObject("to").getIntValue("id"));
        assertEquals("2024-06-03 00:00:00", trips.getJSONObject(0).getString("startdate"));
        assertEquals(3, trips.getJSONObject(1).getJSONObject("to").getIntValue("id"));
        assertEquals("2024-06-07 00:00:00", trips.getJSONObject(1).getString("enddate"));
        // each trip's own cost department, found by name or number, lands on its own row
        assertEquals(100, trips.getJSONObject(0).getJSONObject("entrycostdept").getIntValue("id"));
        assertEquals(101, trips.getJSONObject(1).getJSONObject("entrycostdept").getIntValue("id"));
        assertEquals(saved.getString("id"), out.getJSONObject("returned").getString("billId"));
        // The run also stores an agent record carrying the chat session id from the input.
        assertEquals("chat-1", out.getJSONObject("storeChanges").getJSONObject("er_intel_agent_record").getJSONArray("added")
                .getJSONObject(0).getString("sessionid"));
    }

    @Test
    public void billTextDescribesEachTripWithItsVehicleAndAmount() throws IOException {
        // Lines end with \r\n; each trip lists cities, dates, vehicle and amount, the amount with
        // the currency sign and two decimals.
        String text = run(CosmicGetTripReqBillTextAction.class).getJSONObject("returned").getString("billText");
        assertEquals("申请事由：北京上海客户拜访\r\n"
                + "行程1：\r\n出差城市：深圳市 -> 北京市\r\n行程日期：2024-06-03 -> 2024-06-05\r\n交通工具：飞机\r\n预计金额：¥2300.00\r\n"
                + "行程2：\r\n出差城市：北京市 -> 上海市\r\n行程日期：2024-06-05 -> 2024-06-07\r\n交通工具：火车\r\n预计金额：¥1500.00\r\n"
                + "其中，预计金额和交通工具字段由苍穹AI根据历史报销记录结合系统配置预估生成。\r\n请告知我您的下一步动作，编辑、提交、新增其他行程信息。\r\n", text);
    }

    @Test
    public void billTextAtLevelL5ListsEveryTripWithoutVehicleOrAmount() throws IOException {
        JSONObject in = JSON.parseObject(TripReqActionsTest.class.getResourceAsStream("/runs/CosmicGetTripReqBillTextAction.json"), JSONObject.class);
        // Same input as the test above with only params.level set to L5, so the vehicle and amount
        // lines that disappear are dropped by the level alone; the closing lines stay.
        in.getJSONObject("params").put("level", "L5");
        JSONObject out = Runner.run(CosmicGetTripReqBillTextAction.class.getName(), in);
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        assertEquals("申请事由：北京上海客户拜访\r\n"
                + "行程1：\r\n出差城市：深圳市 -> 北京市\r\n行程日期：2024-06-03 -> 2024-06-05\r\n"
                + "行程2：\r\n出差城市：北京市 -> 上海市\r\n行程日期：2024-06-05 -> 2024-06-07\r\n"
                + "其中，预计金额和交通工具字段由苍穹AI根据历史报销记录结合系统配置预估生成。\r\n请告知我您的下一步动作，编辑、提交、新增其他行程信息。\r\n",
                out.getJSONObject("returned").getString("billText"));
    }

    @Test
    public void vehicleForecastFollowsTheUsersOwnHistory() throws IOException {
        JSONObject out = run(CosmicForecastVehicleAction.class);
        assertEquals("根据本人历史从深圳到北京的行程记录，智能匹配交通工具为火车。\n根据本人历史从北京到上海的行程记录，智能匹配交通工具为飞机。",
                out.getJSONObject("returned").getString("resultStr"));
        // A changed row holds each field as old and new values; tripentry's "new" is the whole
        // rewritten entry list.
        JSONArray trips = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("changed")
                .getJSONObject(0).getJSONObject("fields").getJSONObject("tripentry").getJSONArray("new");
        // The forecast vehicle is stored as a combo value string on each row, in trip order.
        assertEquals("2", trips.getJSONObject(0).getString("vehicles"));
        assertEquals("1", trips.getJSONObject(1).getString("vehicles"));
    }

    @Test
    public void tripAmountFallsBackToTheGivenDefaultWithoutHistory() {
        // Bill 93 has one complete trip and the store holds no history, so the forecast takes
        // defValue 800.
        JSONObject out = run(CosmicForecastTripAmountAction.class, "{store:{" + CITIES + ", bd_currency:[{id:1,name:'人民币',sign:'¥',amtprecision:2}],"
                + " er_tripreqbill:[{id:93,currency:{'@ref':'bd_currency',id:1},tripentry:[{from:{'@ref':'bd_admindivision',id:1},"
                + "to:{'@ref':'bd_admindivision',id:2},startdate:'2024-06-03',enddate:'2024-06-05'}]}]},"
                + " params:{billId:'93', defValue:'800'}}");
        // No resultStr is returned when the default is used.
        assertFalse(out.getJSONObject("returned").containsKey("resultStr"));
        JSONObject fields = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("changed")
                .getJSONObject(0).getJSONObject("fields");
        // With a single row, the head amount equals that row's 800.
        assertEquals(800, fields.getJSONObject("amount").getIntValue("new"));
        assertEquals(800, fields.getJSONObject("tripentry").getJSONArray("new").getJSONObject(0).getIntValue("tripamount"));
    }

    @Test
    public void tripAmountTellsOfTheSegmentWithoutCities() {
        // Bill 95's only trip has a from city but no to city.
        JSONObject out = run(CosmicForecastTripAmountAction.class, "{store:{" + CITIES + ", bd_currency:[{id:1,name:'人民币',sign:'¥',amtprecision:2}],"
                + " er_tripreqbill:[{id:95,currency:{'@ref':'bd_currency',id:1},tripentry:[{from:{'@ref':'bd_admindivision',id:1},"
                + "startdate:'2024-06-03',enddate:'2024-06-05'}]}]},"
                + " params:{billId:'95', defValue:'800'}}");
        // The message names the incomplete segment by its 1-based number.
        assertEquals("第1段行程的信息不完整无法有效预测。", out.getJSONObject("returned").getString("resultStr"));
    }

    @Test
    public void availableRequestsAreOfferedOnACheckboxCard() {
        // the user's department 100 belongs to company 10; both approved requests not yet reimbursed are offered to choose from
        JSONObject out = run(CosmicQueryAvailableReqBillAction.class, "{user:{id:1}, appCache:{er:{ErAIs1:'window-1'}},"
                + " links:[{source:'er_tripreqbill',sourceId:99,target:'er_tripreimbursebill',targetId:199}],"
                + " store:{bos_org_pattern:[{id:1,patterntype:'1'}], bos_org:[{id:10,orgpattern:1},{id:100,parent:10}],"
                + " bos_user:[{id:1,name:'张三',entryentity:[{dpt:{'@ref':'bos_org',id:100},ispartjob:false}]}], " + CITIES + ","
                + " er_tripreqbill:[{id:96,billno:'SQ-96',billstatus:'E',applier:1,tripentry:[{from:{'@ref':'bd_admindivision',id:1},"
                + "to:{'@ref':'bd_admindivision',id:2},startdate:'2024-06-03',enddate:'2024-06-05'}]},"
                + "{id:97,billno:'SQ-97',billstatus:'G',applier:1,tripentry:[{from:{'@ref':'bd_admindivision',id:2},"
                + "to:{'@ref':'bd_admindivision',id:1},startdate:'2024-06-10',enddate:'2024-06-11'}]},"
                + "{id:98,billno:'SQ-98',billstatus:'A',applier:1},{id:99,billno:'SQ-99',billstatus:'E',applier:1}],"
                + " er_tripreimbursebill:[{id:199,billstatus:'E'}]}, params:{sessionid:'s1'}}");
        // Only the bill numbers come back, as one comma-separated string, not their ids.
        assertFalse(out.getJSONObject("returned").containsKey("billids"));
        assertEquals("SQ-96,SQ-97", out.getJSONObject("returned").getString("billNo"));
        JSONObject sent = out.getJSONArray("messagesSent").getJSONObject(0);
        assertEquals("window-1", sent.getString("receiver"));
        JSONObject card = sent.getJSONObject("message");
        assertEquals("checkboxCard", card.getString("status"));
        // The card nests as message.message.checkbox.option; each option's title is from->to city
        // and its subtitle is start->end date.
        JSONArray options = card.getJSONObject("message").getJSONObject("checkbox").getJSONArray("option");
        assertEquals("深圳市->北京市", options.getJSONObject(0).getString("title"));
        assertEquals("2024-06-10->2024-06-11", options.getJSONObject(1).getString("subtitle"));
        assertEquals(2, options.size());
    }
}
