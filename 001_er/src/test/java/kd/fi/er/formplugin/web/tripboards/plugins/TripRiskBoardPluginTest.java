package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The risk board: the query runs its risk panels (plane, hotel, vehicle, rankings) one after another, and the last gives the
 * query button back.
 */
public class TripRiskBoardPluginTest {

    @Test
    public void theQueryRunsEveryRiskPanel() throws Exception {
        BoardRun run = BoardRun.open(new TripRiskBoardPlugin(), "er_trip_boards_risk", null, Collections.singletonMap("discountchange", "Full"), null);
        run.view.fireItemClick("toolbarap", "querytripriskdata", null);

        assertTrue(run.poll(10000));
        assertEquals(Boolean.TRUE, run.view.getEnableChanges().get("querytripriskdata"));
        assertEquals(Boolean.FALSE, run.view.getVisibleChanges().get("v_distance_rank_pro_flex"));
    }
}
