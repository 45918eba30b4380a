package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The personal board: on its tab it queries the user's yearly summary (2026), and a change of year queries the
 * personal panels again and draws that year's own figures (2025), not the last query's.
 */
public class TripUserMobPluginTest {

    @Test
    public void aChangeOfYearDrawsThatYearsFigures() {
        JSONObject out = BoardRun.run(TripUserMobPlugin.class);
        BoardRun.assertDrawn(out, "useryear", "user_expense_custom", "user_vehicle_custom", "notreimcustom");
        JSONObject expense = out.getJSONObject("view").getJSONObject("controls").getJSONObject("user_expense_custom").getJSONObject("data");
        assertEquals("1,300.00", expense.getString("centerText"));
        JSONArray series = expense.getJSONArray("seriesData");
        assertEquals(1300, series.getJSONObject(0).getIntValue("value"));
        assertEquals(0, series.getJSONObject(1).getIntValue("value"));
    }
}
