/*
 * Runs the query-only AI web APIs on store data and checks the select items or card rows they
 * answer with. returned() checks only that the run was a web API and gives back its answer.
 * Failures are left for the assertions.
 */
package kd.fi.er.business.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * Web APIs that answer the AI assistant from queries: trip standard types, trip types, single-trip requests.
 */
public class AIWebApiQueryTest {

    private static JSONObject returned(Class<?> api, String input) {
        JSONObject out = Runner.run(api.getName(), JSON.parseObject(input));
        assertEquals("webapi", out.getString("kind"));
        return out.getJSONObject("returned");
    }

    @Test
    public void tripStandardTypesAreOfferedInOrder() {
        JSONObject result = returned(GetTripStdTypeApiPlugin.class, "{params:{}}");
        assertTrue(result.getBooleanValue("success"));
        assertEquals("SELECTS", result.getJSONObject("data").getString("type"));
        JSONArray items = result.getJSONObject("data").getJSONObject("content").getJSONArray("items");
        // Exactly four types come back, with 飞机 first and 补助 last.
        assertEquals(4, items.size());
        assertEquals("飞机", items.getJSONObject(0).getString("text"));
        assertEquals("补助", items.getJSONObject(3).getString("text"));
    }

    @Test
    public void tripTypesListOnlyEnabledOnes() {
        JSONObject result = returned(TripTypeGetApiPlugin.class,
                "{store:{er_triptype:[{id:31,name:'因公出差',number:'T1',enable:1},{id:32,name:'停用',number:'T2',enable:0}]}, params:{}}");
        assertEquals(Boolean.TRUE, result.get("success"));
        JSONArray items = result.getJSONObject("data").getJSONObject("content").getJSONArray("items");
        assertEquals(1, items.size());
        // Here "value" holds the type's name and "text" its id as a string.
        assertEquals("因公出差", items.getJSONObject(0).getString("value"));
        assertEquals("31", items.getJSONObject(0).getString("text"));
    }

    @Test
    public void singleTripRequestsOfTheUserBecomeCardRows() {
        // Only request 41 has a single trip entry and creator 1. Request 42 has two entries, and
        // request 43 belongs to creator 2.
        JSONObject result = returned(AIGetTripReqBillBySingleTripApiPlugin.class, "{store:{er_tripreqbill:["
                + "{id:41,billno:'SQ-1',creator:1,isloan:'0',billstatus:'E',amount:1200.456,bizdate:'2024-05-01',"
                + " rstartdate:'2024-05-02',renddate:'2024-05-04',rfrom:'深圳',rto:'北京',tripentry:[{seq:1}]},"
                + "{id:42,billno:'SQ-2',creator:1,isloan:'0',billstatus:'E',tripentry:[{seq:1},{seq:2}]},"
                + "{id:43,billno:'SQ-3',creator:2,isloan:'0',billstatus:'E',tripentry:[{seq:1}]}]},"
                + " params:{AI_DEVICE:'APP_CHATBOT'}}");

        JSONArray rows = result.getJSONObject("data").getJSONObject("content").getJSONArray("cardBody");
        assertEquals(1, rows.size());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("SQ-1", row.getString("billno"));
        // An amount of 1200.456 is shown to two decimals as 1200.46.
        assertEquals("1200.46", row.getBigDecimal("approveamount").toPlainString());
        assertEquals("2024-05-02", row.getString("startdate"));
        assertTrue(row.getString("billUrl").endsWith(
                "mobile.html#/form/er_tripreqbill_mob?billStatusValue=1&pkId=41&returnDefaultHome=true&isAI=true&app=tra"));
    }
}
