package kd.fi.er.formplugin.web.tripboards.plugins;

import org.junit.Test;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/** The risk board: the query over the period runs every risk panel and gives the query button back. */
public class TripRiskBoardPluginTest {

    @Test
    public void theQueryDrawsEveryPanel() {
        BoardRun.assertDrawn(BoardRun.run(TripRiskBoardPlugin.class), "querytripriskdata", "p_fullticket_custom", "h_duplicate_custom", "v_duplicate_custom", "v_distance_rank_custom");
    }
}
