/*
 * Runs the mobile bank account picker for one supplier, checks the masked label in its grid, then
 * taps the row and checks the data returned to the caller.
 */
package kd.fi.er.formplugin.daily.mob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class PublicReimBankAccountSelectPluginTest {

    /** The supplier's account is listed with its middle hidden; tapping it returns the full account and closes. */
    @Test
    public void listsAccountsAndReturnsTheTappedOne() {
        // Supplier 5 has a single bank entry marked as default, and the rowClick on row 0 comes
        // after the list is filled.
        JSONObject out = ScreenRun.run(PublicReimBankAccountSelectPlugin.class, "{store:{bd_supplier:[{id:5,"
                + " entry_bank:[{bankaccount:'6222021234567890123',accountname:'ACME',isdefault_bank:true}]}]},"
                + " bill:{entity:'er_bankaccountselect', controls:{accountentryentity:'EntryGrid'}, customParams:{payerType:'bd_supplier',payerId:5}},"
                + " events:[{type:'rowClick', key:'accountentryentity', row:0}]}");
        // The label keeps the first 6 and last 4 of the 19 digits with three asterisks between
        // them: 622202, ***, 0123.
        assertEquals("622202***0123", ScreenRun.model(out).getJSONArray("accountentryentity").getJSONObject(0).getString("account_label"));
        JSONObject view = out.getJSONObject("view");
        // The return data carries the full number, not the masked label.
        assertEquals("6222021234567890123", view.getJSONObject("returnData").getString("account"));
        assertTrue(view.getBooleanValue("closed"));
    }
}
