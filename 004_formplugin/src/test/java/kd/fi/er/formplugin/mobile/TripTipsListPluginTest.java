/*
 * Runs the trip tips list for user 2 against three stored flight tickets and checks three things:
 * only one ticket becomes a card in the onetip entry, the card text is built from its flight
 * fields, and the default panel is hidden.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class TripTipsListPluginTest {

    /** Only the user's own unused future flights become tip cards, each with its card text. */
    @Test
    public void showsTheUsersUnusedFlights() {
        // Ticket 2 is already USED and ticket 3 belongs to traveller 3, so only ticket 1 fits; the
        // 2099 dates keep every ticket in the future.
        JSONObject out = ScreenRun.run(TripTipsListPlugin.class, "{user:{id:2}, store:{er_planebill:["
                + "{id:1,sourcetravelerid:2,ticketstatus:'UNUSED',takeofftime:'2099-03-04 08:30',landingtime:'2099-03-04 10:30',flightno:'CA1',airlinename:'Air',tocityname:'BJ'},"
                + "{id:2,sourcetravelerid:2,ticketstatus:'USED',takeofftime:'2099-03-05 08:30',flightno:'CA2'},"
                + "{id:3,sourcetravelerid:3,ticketstatus:'UNUSED',takeofftime:'2099-03-05 08:30',flightno:'CA3'}]}, bill:{entity:'er_triptips'}}");
        JSONArray cards = ScreenRun.model(out).getJSONArray("onetip");
        assertEquals(1, cards.size());
        // The expected text runs takeoff month/day and time, airline name, flight number, 飞往 and
        // the destination city, with nothing between airline name and flight number.
        assertEquals("03/04 08:30AirCA1飞往BJ,温馨提示:", cards.getJSONObject(0).getString("tripinfo"));
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).getBoolean("defaultflexpanelap"));
    }
}
