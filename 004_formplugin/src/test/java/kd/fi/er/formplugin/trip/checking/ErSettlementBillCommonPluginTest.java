package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ErSettlementBillCommonPluginTest {

    /**
     * A loaded car settlement embeds its e-invoices, copies the order flags from its order base record and offers the
     * enabled vehicle settings before the vehicle type combo's own items.
     */
    @Test
    public void loadedCarSettlementTakesItsOrderFlagsAndVehicleTypes() {
        JSONObject out = ScreenRun.runFile(ErSettlementBillCommonPlugin.class);
        JSONObject m = ScreenRun.model(out);
        assertEquals(Boolean.TRUE, m.getBoolean("orderisinvoicerep"));
        assertEquals(Boolean.FALSE, m.getBoolean("orderisrembureq"));
        assertEquals(2, m.getIntValue("reimbursenum"));
        assertEquals(Boolean.TRUE, m.getBoolean("isconfirm"));
        assertEquals("[\"V01\",\"V02\",\"1\",\"2\",\"3\",\"4\"]", ScreenRun.control(out, "vehicletype").getString("comboItems"));
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_seinvoice_entryinfo", opened.getString("formId"));
        assertEquals(9L, opened.getJSONObject("customParams").getLongValue("settleid"));
    }
}
