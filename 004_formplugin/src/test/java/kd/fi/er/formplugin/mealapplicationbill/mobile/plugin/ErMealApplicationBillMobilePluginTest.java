/*
 * Tests the mobile meal application plugin in three situations: an existing bill receiving an
 * applier back from the applier page, new bills for two users, and a dinner amount entered on a
 * new bill. The runs use an in-memory store of base data. EntityMetadataCache is cleared before
 * each test so entity types built for one run do not carry into the next.
 */
package kd.fi.er.formplugin.mealapplicationbill.mobile.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class ErMealApplicationBillMobilePluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * The entry currency of a meal application defaults to the header currency; the applier picked on the mobile
     * page comes back with phone and position, and a company cleared with it is put back.
     */
    @Test
    public void pickedApplierIsWrittenBack() {
        // Bill 11 starts with applier 6. The only event is the closedCallBack of the
        // er_daily_applier_mb page returning applier 5 with a phone and a position, so those three
        // values can only come from that callback.
        JSONObject out = ScreenRun.run(ErMealApplicationBillMobilePlugin.class, "{store:{bd_currency:[{id:1,name:'CNY',amtprecision:2}],"
                + " bos_user:[{id:5,name:'Li Lei'},{id:6,name:'Han Mei'}], bos_org:[{id:100,name:'Org'}],"
                + " bd_accountingsys_base:[{id:1, baseacctorg:{'@ref':'bos_org',id:100}, basecurrrency:{'@ref':'bd_currency',id:1}}],"
                + " er_mealapplication_bill:[{id:11, billno:'MEAL01', billstatus:'A', currency:{'@ref':'bd_currency',id:1},"
                + "  applier:{'@ref':'bos_user',id:6}, company:{'@ref':'bos_org',id:100}, org:{'@ref':'bos_org',id:100},"
                + "  costcompany:{'@ref':'bos_org',id:100}, costdept:{'@ref':'bos_org',id:100}}]},"
                + "bill:{entity:'er_mealapplication_bill', id:11},"
                + "events:[{type:'closedCallBack', actionId:'er_daily_applier_mb', returnData:{applier:{'@ref':'bos_user',id:5},"
                + " tel:'13800000000', applierpositionstr:'Engineer'}}]}");
        JSONObject model = ScreenRun.model(out);
        // The entry currency is not set on the stored bill, so CNY here is taken from the header
        // currency 1.
        assertEquals("CNY", model.getJSONObject("entrycurrency").getString("name"));
        assertEquals("Li Lei", model.getJSONObject("applier").getString("name"));
        assertEquals("13800000000", model.getString("tel"));
        assertEquals("Engineer", model.getString("applierpositionstr"));
        // Company 100 is on the stored bill and is expected again after the callback, which shows
        // the company is put back after the applier change.
        assertEquals(100L, model.getJSONObject("company").getLongValue("id"));
    }

    /** A new meal application takes its user's defaults, and its entry currency the company's currency (yuan or dollars). */
    @Test
    public void newBillTakesTheUsersCompanyCurrency() {
        // Users 7 and 8 are passed with no store, so the expected ids depend on what runNew
        // provides for each user. The loop checks that the two users give different results.
        for (int user = 7; user <= 8; user++) {
            JSONObject model = ScreenRun.model(ScreenRun.runNew(ErMealApplicationBillMobilePlugin.class, "{user:{id:" + user + "}, kind:'mobilebill',"
                    + " bill:{entity:'er_mealapplication_bill', formId:'er_mealapplication_bill_mob', values:{id:0}, controls:{imageap_photo:'Image'}}}"));
            // Expected order is cost department, company, currency, entry currency. User 7 gives
            // 210, 200, 1, 1 and user 8 gives 310, 300, 2, 2, so the entry currency follows the
            // currency in both cases.
            assertEquals(user == 7 ? "210 200 1 1" : "310 300 2 2", model.getJSONObject("costdept").getString("id") + " "
                    + model.getJSONObject("company").getString("id") + " " + model.getJSONObject("currency").getString("id") + " "
                    + model.getJSONObject("entrycurrency").getString("id"));
        }
    }

    /** The dinner amount entered first on a new meal application is converted at the rate of the new bill (its own currency: 1). */
    @Test
    public void newBillConvertsTheDinnerAmount() {
        // User 5's department 100 is an org whose accounting system has base currency 1 and
        // exchange rate table 9. The new bill's currency is therefore 1, and its rate to itself is
        // 1.
        JSONObject model = ScreenRun.model(ScreenRun.run(ErMealApplicationBillMobilePlugin.class, "{kind:'mobilebill', user:{id:5}, store:{"
                + " bos_org_pattern:[{id:1, patterntype:'1'}], bos_org:[{id:100, orgpattern:{'@ref':'bos_org_pattern',id:1}}], bd_exratetable:[{id:9}],"
                + " bos_user:[{id:5, name:'Li', entryentity:[{dpt:{'@ref':'bos_org',id:100}, ispartjob:false}]}], bd_currency:[{id:1, amtprecision:2}],"
                + " bd_accountingsys_base:[{id:1, baseacctorg:{'@ref':'bos_org',id:100}, basecurrrency:{'@ref':'bd_currency',id:1},"
                + " exratetable:{'@ref':'bd_exratetable',id:9}}]},"
                + " bill:{entity:'er_mealapplication_bill', formId:'er_mealapplication_bill_mob', values:{id:0}, controls:{imageap_photo:'Image'}},"
                + " events:[{type:'setValue', field:'dinneramount', value:1280.0}]}"));
        // A dinner amount of 1280 at rate 1 gives a tripamount of 1280.
        assertEquals("1280", model.getString("tripamount"));
    }
}
