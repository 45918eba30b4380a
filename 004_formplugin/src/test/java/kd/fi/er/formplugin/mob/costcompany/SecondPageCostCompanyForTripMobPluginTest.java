/*
 * Runs the mobile cost-page plugin for trip reimbursements through NewTripData, passing extra
 * store entries and the bill setup as two strings. It then checks the new trip rows and the
 * department picker that was opened.
 */
package kd.fi.er.formplugin.mob.costcompany;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;

public class SecondPageCostCompanyForTripMobPluginTest {

    /**
     * Two trip rows added on the new cost page take the bill's cost department, cost company and cost center, and the
     * cost department picker of the second row is limited to departments of org function 01.
     */
    @Test
    public void newTripRowsTakeTheBillsCostBearers() {
        // Cost center 51 belongs to department 210 and accounting org 200, which match the parent
        // bill's costdept and costcompany. Two createNewEntryRow events add the rows, and the f7
        // event opens the picker on row 1.
        JSONObject out = NewTripData.run(SecondPageCostCompanyForTripMobPlugin.class, "bos_costcenter:[{id:51,name:'CC51',"
                + "orgduty:{'@ref':'bos_org',id:210},accountorg:{'@ref':'bos_org',id:200}}]",
                "bill:{entity:'er_tripreimbursebill', formId:'er_costcompany_trip_mob', kind:'mobile', values:{id:0},"
                + " controls:{tripexpenseitem:'BasedataEdit', entrycostdept:'OrgEdit', std_entrycostcenter:'BasedataEdit'},"
                + " parent:{entity:'er_tripreimbursebill', values:{id:0, company:{'@ref':'bos_org',id:200}, costcompany:{'@ref':'bos_org',id:200},"
                + " costdept:{'@ref':'bos_org',id:210}, std_costcenter:{'@ref':'bos_costcenter',id:51}, expensesassumeshowtypes:'1',"
                + " currency:{'@ref':'bd_currency',id:1}}}}, events:[{type:'createNewEntryRow', entry:'tripentry'},"
                + " {type:'createNewEntryRow', entry:'tripentry'}, {type:'f7', field:'entrycostdept', row:1}]");
        JSONObject model = ScreenRun.model(out);
        // The show type '1' set on the parent bill is expected on this page's model.
        assertEquals("1", model.getString("expensesassumeshowtypes"));
        JSONArray rows = model.getJSONArray("tripentry");
        assertEquals(2, rows.size());
        // Both rows are checked, so the defaults apply to every added row and not just the first.
        for (int i = 0; i < 2; i++) {
            assertEquals(210L, rows.getJSONObject(i).getJSONObject("entrycostdept").getLongValue("id"));
            assertEquals(200L, rows.getJSONObject(i).getJSONObject("entrycostcompany").getLongValue("id"));
            assertEquals(51L, rows.getJSONObject(i).getJSONObject("std_entrycostcenter").getLongValue("id"));
        }
        // The org function id is read from the custom parameters of the first page opened, which
        // is the picker from the f7 event.
        assertEquals("01", ScreenRun.opened(out).getJSONObject(0).getJSONObject("customParams").getString("orgFuncId"));
    }
}
