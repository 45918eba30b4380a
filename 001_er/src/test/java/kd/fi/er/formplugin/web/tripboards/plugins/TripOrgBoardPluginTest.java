package kd.fi.er.formplugin.web.tripboards.plugins;

import org.junit.Test;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/** The department manager's board: the query of the department runs every panel and gives the query button back. */
public class TripOrgBoardPluginTest {

    @Test
    public void theQueryDrawsEveryPanel() {
        BoardRun.assertDrawn(BoardRun.run(TripOrgBoardPlugin.class), "querydata", "expense_pre_anlybar", "trip_expense_custom", "vehicle_expense_custom", "org_user_expense_custom", "org_notreim_custom");
    }
}
