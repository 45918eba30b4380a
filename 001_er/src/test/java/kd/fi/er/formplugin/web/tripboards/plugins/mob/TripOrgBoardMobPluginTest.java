package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import org.junit.Test;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/** The department board on the phone: the department query runs every panel and gives the query button back. */
public class TripOrgBoardMobPluginTest {

    @Test
    public void theDepartmentQueryDrawsEveryPanel() {
        BoardRun.assertDrawn(BoardRun.run(TripOrgBoardMobPlugin.class), "queryorgdata", "expense_pre_anlybar_mob",
                "trip_expense_custom_mob", "v_expense_custom_mob", "org_user_expense_custom", "org_notreim_custom");
    }
}
