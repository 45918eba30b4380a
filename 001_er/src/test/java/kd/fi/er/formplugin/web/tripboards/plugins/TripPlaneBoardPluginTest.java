package kd.fi.er.formplugin.web.tripboards.plugins;

import org.junit.Test;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/** The plane board: the query over the period runs every plane panel and gives the query button back. */
public class TripPlaneBoardPluginTest {

    @Test
    public void theQueryDrawsEveryPanel() {
        BoardRun.assertDrawn(BoardRun.run(TripPlaneBoardPlugin.class), "querytripplanedata", "p_expense_bar", "p_amount_line", "p_takeofftime_line", "p_popularair_custom", "p_fullticket_custom");
    }
}
