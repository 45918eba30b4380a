package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import org.junit.Test;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/** The personal board: on its tab, a change of year queries the personal panels and gives the year back. */
public class TripUserMobPluginTest {

    @Test
    public void theYearIsQueriedOnThePersonalTab() {
        BoardRun.assertDrawn(BoardRun.run(TripUserMobPlugin.class), "useryear", "user_expense_custom", "user_vehicle_custom", "notreimcustom");
    }
}
