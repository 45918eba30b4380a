package kd.fi.er.formplugin.mob.costcompany;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class SecondPageCostCompanyForTripMobPluginTest {

    /** A new trip row takes the bill's cost department and cost company. */
    @Test
    public void newTripRowTakesTheBillsCostBearers() {
        JSONObject out = ScreenRun.run(SecondPageCostCompanyForTripMobPlugin.class, "{store:{bos_org:[{id:1},{id:3}]},"
                + " bill:{entity:'er_tripreimbursebill', formId:'er_costcompany_trip_mob', values:{isloan:false,"
                + " tripentry:[{entrycostdept:{'@ref':'bos_org'}, entrycostcompany:{'@ref':'bos_org'}, std_entrycostcenter:{'@ref':'bos_costcenter'}}]},"
                + " parent:{entity:'er_tripreimbursebill', values:{company:{'@ref':'bos_org',id:1}, costcompany:{'@ref':'bos_org',id:1},"
                + " costdept:{'@ref':'bos_org',id:3}, expensesassumeshowtypes:'1'}}},"
                + " events:[{type:'createNewEntryRow', entry:'tripentry'}]}");
        JSONObject row = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(1);
        assertEquals(3L, row.getJSONObject("entrycostdept").getLongValue("id"));
        assertEquals(1L, row.getJSONObject("entrycostcompany").getLongValue("id"));
        assertEquals("1", ScreenRun.model(out).getString("expensesassumeshowtypes"));
    }
}
