package kd.fi.er.business.ai.cosmic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * AI actions that offer booking for an approved trip request and re-plan the trip with the named agents.
 */
public class CosmicTripPlanActionsTest {

    private static JSONObject run(Class<?> action, String input) {
        JSONObject out = Runner.run(action.getName(), JSON.parseObject(input));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out;
    }

    /** A whitelisted user of a company whose parameter limits booking to the whitelist is offered the first trip's vehicle. */
    @Test
    public void tripBookOffersTheVehicleOfTheFirstTrip() throws java.io.IOException {
        JSONObject out = Runner.run(CosmicTripBookAction.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("CosmicTripBookAction.json"), JSONObject.class)).getJSONObject("returned");
        String url = out.getString("billIFrameUrl");
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/ierp/mobile.html?form=er_cosmictripbookchoose"));
        assertTrue(url, url.contains("billId=94") && url.contains("cosmicRootPageId=root-1") && url.endsWith("vehicle=plane"));
    }

    @Test
    public void rerecommendationPlansTheLatestApprovedRequestForTheAgents() {
        JSONObject out = run(TripRerecommendedAction.class, "{store:{bd_admindivision:[{id:1,name:'深圳市'},{id:2,name:'北京市'}],"
                + " er_tripreqbill:[{id:95,billno:'SQ-95',applier:1,billstatus:'E',createtime:'2024-06-01',tripentry:[{"
                + "from:{'@ref':'bd_admindivision',id:1},to:{'@ref':'bd_admindivision',id:2},startdate:'2024-06-03',enddate:'2024-06-05'}]}]},"
                + " params:{gaiSessionid:'g-1', prompt_output:'[\"{\\\\\"agents\\\\\":\\\\\"hotelSearch\\\\\",\\\\\"userInput\\\\\":\\\\\"便宜点\\\\\"}\"]'}}");
        JSONObject plan = out.getJSONObject("storeChanges").getJSONObject("er_agent_recommendplan").getJSONArray("added").getJSONObject(0);
        assertEquals("g-1", plan.getString("sessionid"));
        assertEquals(95, plan.getIntValue("billid"));
        assertEquals("hotelSearch", plan.getJSONArray("entryentity").getJSONObject(0).getString("agentnumber"));
        JSONObject trip = JSON.parseObject(plan.getString("tripinfo"));
        assertEquals("2024-06-03", trip.getString("startDate"));
        assertEquals("北京市", trip.getString("to"));

        JSONObject noAgents = run(TripRerecommendedAction.class, "{params:{prompt_output:'[\"{\\\\\"userInput\\\\\":\\\\\"x\\\\\"}\"]'}}");
        assertEquals("Agents parameter is missing or empty.", noAgents.getJSONObject("returned").getString("info"));
    }
}
