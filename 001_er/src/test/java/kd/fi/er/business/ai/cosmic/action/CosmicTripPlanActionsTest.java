/*
 * Runs trip-planning AI actions through the stub Runner. The Runner takes a JSON input of store
 * rows, SQL and params, and answers an object holding the action's returned values, store changes,
 * read-back SQL rows and any error. The booking test reads its input from a resource next to the
 * class. The re-plan tests build their input inline. The last test sets the map URL system
 * property to a local SupplierServer with canned answers, and clears it afterwards.
 */
package kd.fi.er.business.ai.cosmic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.business.trip.task.SupplierServer;

/**
 * AI actions that offer booking for an approved trip request and re-plan the trip with the named agents.
 */
public class CosmicTripPlanActionsTest {

    /**
     * Fails the test with the run's error text as the message, so callers only receive runs that
     * did not throw.
     */
    private static JSONObject run(Class<?> action, String input) {
        JSONObject out = Runner.run(action.getName(), JSON.parseObject(input));
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out;
    }

    /** A whitelisted user of a company whose parameter limits booking to the whitelist is offered the first trip's vehicle. */
    @Test
    public void tripBookOffersTheVehicleOfTheFirstTrip() throws java.io.IOException {
        // Unlike run(), this call does not check for an error key, so only the assertions on the
        // URL catch a failed run.
        JSONObject out = Runner.run(CosmicTripBookAction.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("CosmicTripBookAction.json"), JSONObject.class)).getJSONObject("returned");
        String url = out.getString("billIFrameUrl");
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/ierp/mobile.html?form=er_cosmictripbookchoose"));
        // The URL must carry bill 94 and the root page id from the input, and it must end with the
        // first trip's vehicle.
        assertTrue(url, url.contains("billId=94") && url.contains("cosmicRootPageId=root-1") && url.endsWith("vehicle=plane"));
    }

    @Test
    public void rerecommendationPlansTheLatestApprovedRequestForTheAgents() {
        // prompt_output is a JSON array whose single element is itself JSON text, which is why the
        // quotes are escaped twice. The Java literal gives \\\" and the outer parse turns that
        // into \". The element string then parses to agents hotelSearch.
        JSONObject out = run(TripRerecommendedAction.class, "{store:{bd_admindivision:[{id:1,name:'深圳市'},{id:2,name:'北京市'}],"
                + " er_tripreqbill:[{id:95,billno:'SQ-95',applier:1,billstatus:'E',createtime:'2024-06-01',tripentry:[{"
                + "from:{'@ref':'bd_admindivision',id:1},to:{'@ref':'bd_admindivision',id:2},startdate:'2024-06-03',enddate:'2024-06-05'}]}]},"
                + " params:{gaiSessionid:'g-1', prompt_output:'[\"{\\\\\"agents\\\\\":\\\\\"hotelSearch\\\\\",\\\\\"userInput\\\\\":\\\\\"便宜点\\\\\"}\"]'}}");
        // The new plan is the first row added to er_agent_recommendplan, linked to the session id
        // from the params and to request 95.
        JSONObject plan = out.getJSONObject("storeChanges").getJSONObject("er_agent_recommendplan").getJSONArray("added").getJSONObject(0);
        assertEquals("g-1", plan.getString("sessionid"));
        assertEquals(95, plan.getIntValue("billid"));
        assertEquals("hotelSearch", plan.getJSONArray("entryentity").getJSONObject(0).getString("agentnumber"));
        // tripinfo is stored as JSON text, and the destination is written as the division's name
        // rather than its id.
        JSONObject trip = JSON.parseObject(plan.getString("tripinfo"));
        assertEquals("2024-06-03", trip.getString("startDate"));
        assertEquals("北京市", trip.getString("to"));

        // Without an agents key the action still finishes normally and answers with an info
        // message, so run() passes.
        JSONObject noAgents = run(TripRerecommendedAction.class, "{params:{prompt_output:'[\"{\\\\\"userInput\\\\\":\\\\\"x\\\\\"}\"]'}}");
        assertEquals("Agents parameter is missing or empty.", noAgents.getJSONObject("returned").getString("info"));
    }

    /** A re-plan with the suggest agent between two points that no transit route joins still gives the suggestion. */
    @Test
    public void suggestionWithoutTransitRouteStillSucceeds() throws java.io.IOException {
        // The try-with-resources closes the server, and the finally block clears the property so
        // later tests do not call a closed server.
        try (SupplierServer map = new SupplierServer()) {
            // Geocoding answers a location, and transit answers a taxi estimate but an empty
            // routes list.
            map.answer("/geocoding/v3/", "{\"status\":0,\"result\":{\"location\":{\"lng\":113.8,\"lat\":22.6}}}")
                    .answer("/direction/v2/transit", "{\"status\":0,\"result\":{\"taxi\":{\"distance\":12345,\"duration\":1800},\"routes\":[]}}");
            System.setProperty("fi.er.map.baidu.url", map.base());
            // Plan 500 of session g-1 has a flight entry and the suggest entry 502. The SQL
            // creates the detail table with row 502 at status '0', and sqlAfter reads that row
            // back after the run.
            JSONObject out = run(TripRerecommendedAction.class, "{store:{er_agent_recommendplan:[{id:500,sessionid:'g-1',schemetype:'tripCard',billid:95,"
                    + " entryentity:[{id:501,agentnumber:'flightGoSearch',agentvalue_tag:'{\"arrivalLocation\":\"首都机场\"}'},{id:502,agentnumber:'suggest'}]}],"
                    + " er_intel_agent_record:[{id:1,billid:95,extra_info_tag:'{\"tripentry\":[{\"landmark\":\"国贸\"}]}'}]},"
                    + " sql:[\"create table t_er_recomplandetail (fid bigint, fentryid bigint, fagentnumber varchar(50), fagentvalue_tag varchar(8000), fentrystatus varchar(2), fisbook boolean)\","
                    + " \"insert into t_er_recomplandetail values (500, 502, 'suggest', '', '0', false)\"],"
                    + " sqlAfter:['select fentrystatus, fagentvalue_tag from t_er_recomplandetail'],"
                    + " params:{gaiSessionid:'g-1', prompt_output:'[\"{\\\\\"agents\\\\\":\\\\\"suggest\\\\\"}\"]'}}");
            assertTrue(String.valueOf(map.requests), map.requests.stream().anyMatch(r -> r.startsWith("/direction/v2/transit")));
            JSONObject row = out.getJSONArray("sqlAfter").getJSONArray(0).getJSONObject(0);
            // Even with no route, entry 502 must move to status '1'. The assertion message is the
            // stored tag, so a failure shows what was written.
            assertEquals(row.getString("fagentvalue_tag"), "1", row.getString("fentrystatus"));
            assertTrue(row.getString("fagentvalue_tag").contains("suggestList"));
        } finally {
            System.clearProperty("fi.er.map.baidu.url");
        }
    }
}
