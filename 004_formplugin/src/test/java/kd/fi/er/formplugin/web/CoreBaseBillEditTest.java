/*
 * Checks what CoreBaseBillEdit does to a bill model. Each test hands ScreenRun a JSON scenario
 * (user, app parameters, stored records, the bill and the events to fire) and reads the bill model
 * back out of the result. One test edits a stored daily reimbursement. The other opens a new
 * public reimbursement; it supplies no store, so user 7 and that user's departments come from data
 * that runNew itself provides.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class CoreBaseBillEditTest {

    /**
     * Runs both before and after each test, so metadata cached by these scenarios does not carry
     * into other tests in either direction.
     */
    @Before
    @After
    public void clear() {
        EntityMetadataCache.clear();
    }

    /** When the company pays in the bill currency, ticking "same currency" moves every payment row to the bill currency. */
    @Test
    public void sameCurrencyMovesPaymentRowsToBillCurrency() {
        // Every org reference on the header points to org 7, and the bill currency is id 1.
        String head = "applier:{'@ref':'bos_user',id:5}, company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7},"
                + "org:{'@ref':'bos_org',id:7}, costdept:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, billstatus:'A'";
        // The bill starts with iscurrency false, and its two payment rows are in currency 2. Only
        // the setValue event makes the change, so the rows moving from 2 to 1 can be seen. The app
        // parameter for org 7 sets isgetaccountcurrency to '0'.
        JSONObject out = ScreenRun.run(CoreBaseBillEdit.class, "{user:{id:5,name:'u'}, appParams:[{app:'10MYBGBYHXDU', org:7, values:{isgetaccountcurrency:'0'}}], store:{bos_org:[{id:7,name:'O'}],"
                + "bd_currency:[{id:1,name:'CNY'},{id:2,name:'USD'}], bos_user:[{id:5,name:'u'}],"
                + "er_dailyreimbursebill:[{id:90, billno:'D1', " + head + ", isloan:false, iscurrency:false, applierpositionstr:'Clerk', tel:'1',"
                + "expenseentryentity:[], accountentry:[{accountcurrency:{'@ref':'bd_currency',id:2}},{accountcurrency:{'@ref':'bd_currency',id:2}}]}]},"
                + "bill:{entity:'er_dailyreimbursebill', id:90, controls:{applierV:'Label',orgV:'Label',telV:'Label',applierpositionstrV:'Label',"
                + "costdeptV:'Label',costcompanyV:'Label',companyV:'Label'}}, events:[{type:'setValue', field:'iscurrency', value:true}]}");
        // The rows are read from the bill model that ScreenRun.model extracts from the output.
        JSONArray rows = ScreenRun.model(out).getJSONArray("accountentry");
        assertEquals(1L, rows.getJSONObject(0).getJSONObject("accountcurrency").getLongValue("id"));
        // Both rows are asserted, not just the first, so a change that touched only one row would
        // fail.
        assertEquals(1L, rows.getJSONObject(1).getJSONObject("accountcurrency").getLongValue("id"));
    }

    /**
     * A new public reimbursement opens with the user's defaults (department 210 of company 200 and its currency), its
     * status A; a department of another company then chosen takes the bill to that company.
     */
    @Test
    public void newBillTakesTheUsersDefaultsAndADepartmentsCompany() {
        // The bill is new (id 0) and the store is empty, so the applier defaults come from
        // runNew's own data. The one event then picks department 310.
        JSONObject model = ScreenRun.model(ScreenRun.runNew(CoreBaseBillEdit.class, "{bill:{entity:'er_publicreimbursebill', values:{id:0}},"
                + " events:[{type:'setValue', field:'org', value:310}]}"));
        // Joining four values into one string checks the applier id, phone, position and status in
        // a single assertion.
        assertEquals("7 13800000007 会计 A", model.getJSONObject("applier").getString("id") + " " + model.getString("tel") + " "
                + model.getString("applierpositionstr") + " " + model.getString("billstatus"));
        assertEquals(210L, model.getJSONObject("costdept").getLongValue("id"));
        assertEquals(200L, model.getJSONObject("costcompany").getLongValue("id"));
        assertEquals(1L, model.getJSONObject("currency").getLongValue("id"));
        // Department 310 moves org to 310 and company to 300, while the assertions above show that
        // costdept and costcompany keep the defaults 210 and 200.
        assertEquals(310L, model.getJSONObject("org").getLongValue("id"));
        assertEquals(300L, model.getJSONObject("company").getLongValue("id"));
    }
}
