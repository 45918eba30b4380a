package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.ext.form.control.Listbox;
import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The department manager's board opens on the top department the user is in charge of; the query runs its panels
 * one after another and the last gives the query button back.
 */
public class TripOrgBoardPluginTest {

    private static final String STORE = "{'bos_org':[{'id':100,'name':'Sales'},{'id':101,'name':'Sales East'}],"
            + "'bos_user':[{'id':1,'name':'Ann','entryentity':["
            + "{'id':11,'dpt':{'@ref':'bos_org','id':101},'isincharge':true},"
            + "{'id':12,'dpt':{'@ref':'bos_org','id':100},'isincharge':true}]}],"
            + "'bos_org_structure':[{'id':1,'org':{'@ref':'bos_org','id':100},'view':1,'fullname':'Group_Sales'},"
            + "{'id':2,'org':{'@ref':'bos_org','id':101},'view':1,'fullname':'Group_Sales_East'}]}";

    @Test
    public void theBoardOfTheTopDepartmentInChargeRunsEveryPanel() throws Exception {
        BoardRun run = BoardRun.open(new TripOrgBoardPlugin(), "er_trip_boards_org", STORE, null, null,
                Collections.singletonMap("listbox_palne_train", Listbox.class));
        assertEquals(100L, run.view.getModel().getValue("org"));

        run.view.fireItemClick("toolbarap", "querydata", null);

        assertTrue(run.poll(10000));
        assertEquals(Boolean.TRUE, run.view.getEnableChanges().get("querydata"));
        assertEquals(Boolean.FALSE, run.view.getVisibleChanges().get("org_notreim_pro_flex"));
    }
}
