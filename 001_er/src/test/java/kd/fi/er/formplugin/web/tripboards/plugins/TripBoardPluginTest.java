/*
 * Runs TripBoardPlugin through the runner on an inline input: one user, one org in the store, the
 * board's controls with their kinds, and two events, setting the org and then clicking the hotel
 * jump label. The test then reads the first form the view opened and checks its form id and the
 * custom params it was given.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The board's jump labels open the detail board in a new main tab, for the board's org and period.
 */
public class TripBoardPluginTest {

    @Test
    public void theHotelLabelOpensTheHotelBoardForTheOrgAndPeriod() {
        // The events run in the listed order, so the org is already 100 when the label is clicked;
        // the 100 checked as rootOrg below comes from this setValue.
        JSONObject out = Runner.run(TripBoardPlugin.class.getName(), JSON.parseObject("{'user':{'id':1},"
                + "'store':{'bos_org':[{'id':100,'name':'org'}]},"
                + "'bill':{'entity':'er_trip_boards','controls':{'jumphotel':'Label','dataperiod_enddate':'DateEdit',"
                + "'dataperiod_startdate':'DateEdit','org':'OrgEdit'}},"
                + "'events':[{'type':'setValue','field':'org','value':100},"
                + "{'type':'click','key':'jumphotel'}]}"));

        // The whole output is the failure message, so a plugin error shows with its context.
        assertNull(out.toJSONString(), out.get("error"));
        JSONObject opened = out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(0);
        assertEquals("er_trip_boards_hotel", opened.getString("formId"));
        JSONObject params = opened.getJSONObject("customParams");
        assertEquals(100L, params.getLongValue("rootOrg"));
        assertEquals("Finance", params.getString("type"));
        // The input sets no start date, so the expected value is whatever the plugin left in its
        // own model after the run.
        assertEquals(out.getJSONObject("model").get("dataperiod_startdate"), params.get("dataperiod_startdate"));
    }
}
