package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The boards on the phone: a department manager without the finance board's permission gets the department tab
 * first and not the finance tab; the finance query runs its panels and gives both query buttons back.
 */
public class TripFinanceBoardMobPluginTest {

    static final String MANAGER = "{'bos_org':[{'id':100,'name':'Sales'}],"
            + "'bos_user':[{'id':1,'name':'Ann','entryentity':[{'id':11,'dpt':{'@ref':'bos_org','id':100},'isincharge':true}]}],"
            + "'bos_org_structure':[{'id':1,'org':{'@ref':'bos_org','id':100},'view':1,'fullname':'Group_Sales'}]}";

    static Map<String, Class<? extends Control>> controls() {
        Map<String, Class<? extends Control>> controls = new HashMap<>();
        controls.put("tabap", Tab.class);
        controls.put("querydata", Button.class);
        controls.put("queryorgdata", Button.class);
        controls.put("dateperiod", DateRangeEdit.class);
        controls.put("dateperiod_mob", DateRangeEdit.class);
        return controls;
    }

    @Test
    public void aManagerStartsOnTheDepartmentTabAndTheQueryRunsEveryPanel() throws Exception {
        BoardRun run = BoardRun.open(new TripFinanceBoardMobPlugin(), "er_trip_boards_mob", MANAGER, null, null, controls());

        assertEquals("orgboards", ((Tab) run.view.getControl("tabap")).getCurrentTab());
        assertEquals(Boolean.FALSE, run.view.getVisibleChanges().get("mainboards"));
        assertEquals(Boolean.TRUE, run.view.getVisibleChanges().get("orgboards"));

        run.view.fireClick("querydata");

        assertTrue(run.poll(10000));
        assertEquals(Boolean.TRUE, run.view.getEnableChanges().get("querydata"));
        assertEquals(Boolean.TRUE, run.view.getEnableChanges().get("queryorgdata"));
    }
}
