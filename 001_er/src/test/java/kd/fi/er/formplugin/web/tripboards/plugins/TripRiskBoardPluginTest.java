package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The risk board: it opens on the top org of those where the user may use the finance board, and the query over the
 * period runs every risk panel and gives the query button back.
 */
public class TripRiskBoardPluginTest {

    @Test
    public void theQueryDrawsEveryPanel() {
        JSONObject out = BoardRun.run(TripRiskBoardPlugin.class);
        assertEquals(100L, out.getJSONObject("model").getLongValue("org"));
        assertEquals("100#101", out.getJSONObject("view").getJSONObject("pageCache").getString("hasPermOrgs"));
        BoardRun.assertDrawn(out, "querytripriskdata", "p_fullticket_custom", "h_duplicate_custom", "v_duplicate_custom", "v_distance_rank_custom");
    }
}
