/*
 * Tests the mobile payee (bank card) plugin in two cases: the defaults and lock state of a new
 * card, and saving a card whose payer is another user. Results are read from the model, the view's
 * enable map, the shown messages and the store changes.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class BankCardManagementPluginTest {

    /** A new bank card in the expense app is the current user's, created under the user's company, whose personal-account parameter locks the payer. */
    @Test
    public void newCardIsTheUsersAndLocksThePayer() {
        // User 8 sits in department 310, whose parent is 300, and the run's org is 300. The app
        // parameter ispersonalaccount is '0' for org 200 and '1' for org 300, and the expected
        // locks match org 300's value.
        JSONObject out = ScreenRun.run(BankCardManagementPlugin.class, "{kind:'mobile', user:{id:8,name:'Zhao'}, org:300,"
                + " store:{bos_org_pattern:[{id:1,patterntype:'1'}], bos_org:[{id:200,orgpattern:{'@ref':'bos_org_pattern',id:1}},"
                + " {id:300,orgpattern:{'@ref':'bos_org_pattern',id:1}},{id:310,parent:{'@ref':'bos_org',id:300}}],"
                + " bos_user:[{id:7,name:'Wang',entryentity:[{dpt:{'@ref':'bos_org',id:200},ispartjob:false}]},"
                + " {id:8,name:'Zhao',entryentity:[{dpt:{'@ref':'bos_org',id:310},ispartjob:false}]}]},"
                + " bill:{entity:'er_payeer', formId:'er_payeer_mob', appId:'exp', values:{id:0}},"
                + " appParams:[{app:'10MYBGBYHXDU', org:200, values:{ispersonalaccount:'0'}}, {app:'10MYBGBYHXDU', org:300, values:{ispersonalaccount:'1'}}]}");
        JSONObject model = ScreenRun.model(out);
        assertEquals(8L, model.getJSONObject("payer").getLongValue("id"));
        assertEquals("Zhao", model.getString("outpayer"));
        assertEquals("Zhao", model.getString("payeraccountname"));
        // createorg is 300, which is neither user 8's department 310 nor org 200, the department
        // of the other user.
        assertEquals(300L, model.getJSONObject("createorg").getLongValue("id"));
        JSONObject enable = out.getJSONObject("view").getJSONObject("enable");
        assertEquals(Boolean.FALSE, enable.getBoolean("payer"));
        assertEquals(Boolean.FALSE, enable.getBoolean("outpayer"));
    }

    /** A new card the user saves for another payer is the user's own (its creator), so the save goes through. */
    @Test
    public void newCardForAnotherPayerIsSaved() {
        // User 7 sets the payer to user 8 and saves. No app parameters or orgs are given here.
        JSONObject out = ScreenRun.run(BankCardManagementPlugin.class, "{kind:'mobile', user:{id:7,name:'Wang'},"
                + " store:{bos_user:[{id:7,name:'Wang'},{id:8,name:'Zhao'}]}, bill:{entity:'er_payeer', formId:'er_payeer_mob', values:{id:0}},"
                + " events:[{type:'setValue', field:'payer', value:{'@ref':'bos_user',id:8}}, {type:'operation', key:'save', operationType:'save'}]}");
        // An empty shown string means the save raised no message.
        assertEquals("", ScreenRun.shown(out));
        // The saved card is read from the store's added records. Its creator is 7, the current
        // user, not the payer 8.
        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_payeer").getJSONArray("added").getJSONObject(0);
        assertEquals(7L, saved.getJSONObject("creator").getLongValue("id"));
    }
}
