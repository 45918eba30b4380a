package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The hotel board, opened from the finance board for an org and a period, queries at once: its five panels run one
 * after another and the last gives the query button back.
 */
public class TripHotelBoardPluginTest {

    @Test
    public void openedFromTheFinanceBoardItQueriesEveryHotelPanel() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("rootOrg", 100L);
        params.put("dataperiod_startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
        params.put("dataperiod_enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-31"));
        BoardRun run = BoardRun.open(new TripHotelBoardPlugin(), "er_trip_boards_hotel", params, null, null);

        assertTrue(run.poll(10000));
        assertEquals(Boolean.TRUE, run.view.getEnableChanges().get("querytriphoteldata"));
        assertEquals(100L, run.view.getModel().getValue("org"));
        assertEquals(Boolean.TRUE, run.view.getVisibleChanges().get("h_popular_hotel_flex"));
        assertEquals(Boolean.FALSE, run.view.getVisibleChanges().get("h_popular_hotel_pro_flex"));
    }
}
