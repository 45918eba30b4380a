package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The personal board on the phone: opened on the personal tab it queries the user's year at once; its panels run
 * one after another and the last gives the year picker back.
 */
public class TripUserMobPluginTest {

    @Test
    public void onThePersonalTabTheYearIsQueriedAtOnce() throws Exception {
        Map<String, Class<? extends Control>> controls = new HashMap<>();
        controls.put("tabap", Tab.class);
        controls.put("useryear", DateEdit.class);
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("useryear", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"));
        BoardRun run = BoardRun.create(new TripUserMobPlugin(), "er_trip_boards_mob",
                "{'bos_user':[{'id':1,'name':'Ann','entryentity':[]}]}", null, defaults, controls);
        ((Tab) run.view.getControl("tabap")).activeTab("userboards");
        run.start();

        assertEquals("2024", run.plugin.getPageCache().get("hasQuery"));
        assertTrue(run.poll(10000));
        assertEquals(Boolean.TRUE, run.view.getEnableChanges().get("useryear"));
        assertEquals(Boolean.FALSE, run.view.getVisibleChanges().get("user_notreim_pro_flex"));
    }
}
