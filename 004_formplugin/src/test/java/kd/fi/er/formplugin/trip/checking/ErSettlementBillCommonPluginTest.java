package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ErSettlementBillCommonPluginTest {

    /** A loaded settlement embeds its e-invoices and copies the order flags from its order base record. */
    @Test
    public void loadedSettlementTakesItsOrderFlags() {
        JSONObject out = ScreenRun.run(ErSettlementBillCommonPlugin.class, "{store:{er_allorderbase:[{id:4, needbilling:true,"
                + " isreimburse:false, reimbursenum:2, isapprove:true}], er_flightsettlement:[{id:9, ordernum:'T1',"
                + " allorderbase:{'@ref':'er_allorderbase',id:4}}]}, bill:{entity:'er_flightsettlement', id:9}}");
        JSONObject m = ScreenRun.model(out);
        assertEquals(Boolean.TRUE, m.getBoolean("orderisinvoicerep"));
        assertEquals(Boolean.FALSE, m.getBoolean("orderisrembureq"));
        assertEquals(2, m.getIntValue("reimbursenum"));
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_seinvoice_entryinfo", opened.getString("formId"));
        assertEquals(9L, opened.getJSONObject("customParams").getLongValue("settleid"));
    }
}
