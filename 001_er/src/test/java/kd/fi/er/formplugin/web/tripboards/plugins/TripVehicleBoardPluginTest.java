package kd.fi.er.formplugin.web.tripboards.plugins;

import org.junit.Test;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/** The vehicle board: the query over the period runs every vehicle panel and gives the query button back. */
public class TripVehicleBoardPluginTest {

    @Test
    public void theQueryDrawsEveryPanel() {
        BoardRun.assertDrawn(BoardRun.run(TripVehicleBoardPlugin.class), "querytripvehicledata", "v_distance_spread_bar", "v_monthly_amount_line", "v_duplicate_custom", "v_distance_rank_custom");
    }
}
