package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The department board on the phone: the department query runs its panels one after another for the top
 * department the user is in charge of, and the last gives both query buttons back.
 */
public class TripOrgBoardMobPluginTest {

    @Test
    public void theDepartmentQueryRunsEveryPanel() throws Exception {
        BoardRun run = BoardRun.open(new TripOrgBoardMobPlugin(), "er_trip_boards_mob", TripFinanceBoardMobPluginTest.MANAGER,
                null, null, TripFinanceBoardMobPluginTest.controls());

        run.view.fireClick("queryorgdata");

        assertTrue(run.poll(10000));
        assertEquals(Boolean.TRUE, run.view.getEnableChanges().get("queryorgdata"));
        assertEquals(Boolean.TRUE, run.view.getEnableChanges().get("querydata"));
        assertEquals(Boolean.FALSE, run.view.getVisibleChanges().get("org_notreim_pro_flex"));
    }
}
