package kd.fi.er.formplugin.web.tripboards.plugins;

import org.junit.Test;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/** The hotel board: the query over the period runs every hotel panel and gives the query button back. */
public class TripHotelBoardPluginTest {

    @Test
    public void theQueryDrawsEveryPanel() {
        BoardRun.assertDrawn(BoardRun.run(TripHotelBoardPlugin.class), "querytriphoteldata", "h_expense_bar", "h_trend_line", "h_popularcity_custom", "h_popularhotel_custom", "h_duplicate_custom");
    }
}
