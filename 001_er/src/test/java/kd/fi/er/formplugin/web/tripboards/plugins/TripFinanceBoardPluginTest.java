package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.form.control.Label;
import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The finance board: the query runs its panels one after another (plane, hotel, train, vehicle, spread, rank, map,
 * year on year); each finished panel replaces its progress bar, and the last gives the query button back.
 */
public class TripFinanceBoardPluginTest {

    @Test
    public void theQueryRunsEveryPanelAndGivesTheButtonBack() throws Exception {
        BoardRun run = BoardRun.open(new TripFinanceBoardPlugin(), "er_trip_boards_finance", null, null,
                Collections.singletonMap("p_order_nums", Label.class));

        run.view.fireItemClick("toolbarap", "querydata", null);

        assertTrue(run.poll(10000));
        assertEquals(Boolean.TRUE, run.view.getEnableChanges().get("querydata"));
        assertEquals(Boolean.TRUE, run.view.getVisibleChanges().get("yoy_anal_flex"));
        assertEquals(Boolean.FALSE, run.view.getVisibleChanges().get("yoy_flex_progressbar"));
        assertEquals(Boolean.TRUE, run.view.getVisibleChanges().get("map_total_flex"));
        // no plane order in the period
        assertEquals("0", run.view.getControl("p_order_nums").getState().get("text"));
    }
}
