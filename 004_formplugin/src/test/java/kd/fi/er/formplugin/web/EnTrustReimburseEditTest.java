/*
 * Runs EnTrustReimburseEdit on its scenario file and checks the records that saving adds to the
 * store, then the view state. The expected data is one consignor (user 1, org 101) trusting two
 * trustees (users 2 and 3, org 102) with two scopes.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class EnTrustReimburseEditTest {

    /** Saving a new entrust of one consignor to two trustees saves one record per pair, each with its own scope rows, and closes. */
    @Test
    public void saveMakesOneRecordPerConsignorAndTrustee() {
        JSONObject out = ScreenRun.runFile(EnTrustReimburseEdit.class);
        // storeChanges.er_entrustreimburse.added lists the records inserted by the save.
        JSONArray saved = out.getJSONObject("storeChanges").getJSONObject("er_entrustreimburse").getJSONArray("added");
        assertEquals(2, saved.size());
        Set<Long> pkids = new HashSet<>();
        for (int i = 0; i < saved.size(); i++) {
            JSONObject rec = saved.getJSONObject(i);
            assertEquals(1L, rec.getJSONObject("consignor").getLongValue("id"));
            // The trustees are expected in order: i = 0 gives 2 and i = 1 gives 3.
            assertEquals(i + 2L, rec.getJSONObject("trustee").getLongValue("id"));
            assertEquals(101L, rec.getJSONObject("consignororg").getLongValue("id"));
            assertEquals(102L, rec.getJSONObject("trusteeorg").getLongValue("id"));
            assertEquals("Daily;Trip;", rec.getString("rentrustedscope"));
            for (Object row : rec.getJSONArray("entrustedscope")) {
                // Collects the pkid of every scope row from both records into one set.
                pkids.add(((JSONObject) row).getLong("pkid"));
            }
        }
        // Four distinct pkids across the two records means they do not share scope rows.
        assertEquals(4, pkids.size());
        // The view reports itself closed after the save.
        assertTrue(out.getJSONObject("view").getBooleanValue("closed"));
    }
}
