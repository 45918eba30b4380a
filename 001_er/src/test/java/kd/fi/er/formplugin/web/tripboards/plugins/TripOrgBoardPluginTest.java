package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/** The department manager's board: the query of the department runs every panel and gives the query button back. */
public class TripOrgBoardPluginTest {

    @Test
    public void theQueryDrawsEveryPanel() {
        JSONObject out = BoardRun.run(TripOrgBoardPlugin.class);
        BoardRun.assertDrawn(out, "querydata", "expense_pre_anlybar", "trip_expense_custom", "vehicle_expense_custom", "org_user_expense_custom", "org_notreim_custom");
        // The department's not reimbursed vehicle order (normal use) is listed, the reimbursed one is not.
        JSONArray notReimbursed = BoardRun.drawn(out, "org_notreim_custom").getJSONArray("others");
        assertEquals("[VH-4001]", notReimbursed.stream().map(row -> ((JSONObject) row).getString("orderNum")).collect(Collectors.toList()).toString());
    }
}
