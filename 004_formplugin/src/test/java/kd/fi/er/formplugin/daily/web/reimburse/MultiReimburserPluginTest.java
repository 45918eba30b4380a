package kd.fi.er.formplugin.daily.web.reimburse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.fi.er.formplugin.ScreenRun;

public class MultiReimburserPluginTest {

    /**
     * Payee rows made per reimburser (company paying in the bill currency): after the second row loses its reimburser,
     * one personal row pays the first reimburser's two rows on his default account.
     */
    @Test
    public void payeeRowsFollowTheReimbursers() {
        JSONArray rows = ScreenRun.model(ScreenRun.runFile(MultiReimburserPlugin.class)).getJSONArray("accountentry");
        assertEquals(1, rows.size());
        assertEquals("150", rows.getJSONObject(0).getBigDecimal("receiveamount").toPlainString());
        assertEquals(701, rows.getJSONObject(0).getJSONObject("payer").getIntValue("id"));
        assertEquals("6222000033330001", rows.getJSONObject(0).getString("payeraccount"));
    }
}
