/*
 * Checks the statement pay bill edit form. On a new bill it fills in the applier's company and
 * department and the default pay mode, shows only the totals matching the row operation types, and
 * opens the statement draw form. A second test checks that a tax typed on one row reduces that
 * row's amount without tax.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class CheckingPayBillEditPluginTest {

    /** A new pay bill with hotel and plane rows gets the applier's company, department and the default pay mode, shows the hotel and plane totals only and starts drawing statements. */
    @Test
    public void newBillShowsItsTotalsAndDrawsStatements() {
        // User 2 works in department 10, whose parent org 1 has pattern type 1 and is expected as
        // the company. Settlement type 6 is the enabled default and is chosen over 5.
        JSONObject out = ScreenRun.run(CheckingPayBillEditPlugin.class, "{user:{id:2}, store:{bos_org_pattern:[{id:1,patterntype:'1'}],"
                + " bos_org:[{id:1,orgpattern:{'@ref':'bos_org_pattern',id:1}},{id:10,parent:{'@ref':'bos_org',id:1}}],"
                + " bos_user:[{id:2,entryentity:[{dpt:{'@ref':'bos_org',id:10},ispartjob:false,position:'P'}]}],"
                + " bd_settlementtype:[{id:5,isdefault:false,enable:true,status:'C'},{id:6,isdefault:true,enable:true,status:'C'}]},"
                + " bill:{entity:'er_checkingpaybill', controls:{applierpic:'Image', applier_position:'Label', tbmain:'Toolbar'},"
                + " values:{id:0, entryentity:[{entry_operationtype:'1'},{entry_operationtype:'2'}]}}}");
        JSONObject model = ScreenRun.model(out);
        assertEquals(1L, model.getJSONObject("appliercompany").getLongValue("id"));
        assertEquals(10L, model.getJSONObject("applierdept").getLongValue("id"));
        assertEquals(6L, model.getJSONObject("paymode").getLongValue("id"));
        JSONObject visible = ScreenRun.visible(out);
        // Rows of operation types 1 and 2 leave the plane and hotel totals shown and the train
        // total hidden, while the service total is shown too.
        assertEquals(Boolean.TRUE, visible.getBoolean("planetotalamount"));
        assertEquals(Boolean.TRUE, visible.getBoolean("hoteltotalamount"));
        assertEquals(Boolean.FALSE, visible.getBoolean("traintotalamount"));
        assertEquals(Boolean.TRUE, visible.getBoolean("servicetotalamount"));
        // The draw form is opened with a close callback of the same name, so its result comes back
        // to this form.
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_confirmcheckingpay", opened.getString("formId"));
        assertEquals("er_confirmcheckingpay", opened.getString("closeCallBack"));
    }

    /** The tax typed on a row leaves that row's own amount less the tax as its amount without tax. */
    @Test
    public void taxOfARowIsTakenFromThatRowsAmount() {
        // Two rows of 1000 and 2000; the tax of 60 goes on row 1, the second row.
        JSONObject out = ScreenRun.run(CheckingPayBillEditPlugin.class, "{user:{id:2}, store:{bos_user:[{id:2}]},"
                + " bill:{entity:'er_checkingpaybill', controls:{applierpic:'Image', applier_position:'Label', tbmain:'Toolbar'},"
                + " values:{id:0, entryentity:[{entry_operationtype:'2', actentryamount:1000.00},{entry_operationtype:'2', actentryamount:2000.00}]}},"
                + " events:[{type:'setValue', field:'taxamount', value:60.00, row:1}]}");
        JSONObject row = ScreenRun.model(out).getJSONArray("entryentity").getJSONObject(1);
        // 2000 − 60 = 1940, while the first row's 1000 would give 940, so this assert tells the
        // rows apart.
        assertEquals(1940, row.getIntValue("notaxoriamount"));
    }
}
