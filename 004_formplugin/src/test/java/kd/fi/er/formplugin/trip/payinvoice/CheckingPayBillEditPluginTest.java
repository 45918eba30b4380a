package kd.fi.er.formplugin.trip.payinvoice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class CheckingPayBillEditPluginTest {

    /** A new pay bill with plane rows shows only the plane and service totals and starts drawing statements. */
    @Test
    public void newBillShowsPlaneTotalsAndDrawsStatements() {
        JSONObject out = ScreenRun.run(CheckingPayBillEditPlugin.class, "{user:{id:2}, store:{bos_org:[{id:1}],"
                + " bos_user:[{id:2,entryentity:[{dpt:{'@ref':'bos_org',id:1},ispartjob:false,position:'P'}]}]},"
                + " bill:{entity:'er_checkingpaybill', status:'ADDNEW', controls:{applierpic:'Image', applier_position:'Label', tbmain:'Toolbar'},"
                + " values:{billstatus:'A', entryentity:[{entry_operationtype:'2'}]}}}");
        JSONObject visible = ScreenRun.visible(out);
        assertEquals(Boolean.TRUE, visible.getBoolean("planetotalamount"));
        assertEquals(Boolean.FALSE, visible.getBoolean("hoteltotalamount"));
        assertEquals(Boolean.TRUE, visible.getBoolean("servicetotalamount"));
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_confirmcheckingpay", opened.getString("formId"));
        assertEquals("er_confirmcheckingpay", opened.getString("closeCallBack"));
    }
}
