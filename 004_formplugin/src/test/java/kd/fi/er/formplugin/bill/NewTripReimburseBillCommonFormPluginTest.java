/*
 * Checks two behaviours of NewTripReimburseBillCommonFormPlugin on trip reimbursement bills:
 * masking a payee account typed into a payment row, and the defaults a new bill takes from its
 * applier and from its company's app parameters. The first test loads stored bill 90 with one
 * account row and fires a value change. The second builds a new bill through NewTripData, and the
 * applier 7 and company 200 it asserts come from that shared data rather than from the string
 * given here.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;

public class NewTripReimburseBillCommonFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** A typed payee account is shown masked in the two display columns. */
    @Test
    public void payeeAccountIsShownMasked() {
        // These are the header fields the stored bill carries: applier 5, org 7 in every org and
        // department field, currency 1 and status A.
        String head = "applier:{'@ref':'bos_user',id:5}, company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7},"
                + "org:{'@ref':'bos_org',id:7}, costdept:{'@ref':'bos_org',id:7}, currency:{'@ref':'bd_currency',id:1}, billstatus:'A'";
        // Control types are declared for the fields involved, and the event types a 16-digit
        // account number into payment row 0.
        JSONObject out = ScreenRun.run(NewTripReimburseBillCommonFormPlugin.class, "{user:{id:5,name:'u'}, store:{bos_org:[{id:7,name:'O'}],"
                + "bd_currency:[{id:1,name:'CNY'}], bos_user:[{id:5,name:'u'}], er_tripreimbursebill:[{id:90, billno:'R1', " + head + ", tripentry:[],"
                + "accountentry:[{accountcurrency:{'@ref':'bd_currency',id:1}}]}]},"
                + "bill:{entity:'er_tripreimbursebill', id:90, controls:{applier:'UserEdit', travelers:'MulBasedataEdit', multitravelers:'MulBasedataEdit',"
                + "mulwayto:'BasedataEdit', expenseitem:'BasedataEdit', bizitem:'BasedataEdit', tirpdate:'DateRangeEdit', fromadm:'BasedataEdit',"
                + "toadm:'BasedataEdit', tripentry:'CardEntry', ertripcitylist:'kd.bos.ext.form.control.CustomControl', payer:'BasedataEdit',"
                + "paymode:'BasedataEdit', advconap1:'Container'}}, events:[{type:'setValue', field:'payeraccount', value:'6222021234567890', row:0}]}");
        JSONObject row = ScreenRun.model(out).getJSONArray("accountentry").getJSONObject(0);
        // The long form keeps the first six and last four digits with three asterisks between
        // them, so 6222021234567890 becomes 622202***7890.
        assertEquals("622202***7890", row.getString("payeraccount02"));
        // The short form keeps only the last four digits in brackets: (*7890).
        assertEquals("(*7890)", row.getString("payeraccount01"));
    }

    /**
     * A new trip reimbursement takes its applier's defaults and, from its company's parameters, the cost org use mode
     * and the cost bearing show type.
     */
    @Test
    public void newBillTakesTheCompanyCostSettings() {
        // App parameters are given for two orgs, 200 and 300, with different values, so the
        // assertions show which org's values the bill took.
        JSONObject model = ScreenRun.model(NewTripData.run(NewTripReimburseBillCommonFormPlugin.class, "",
                "appParams:[{app:'10MYBGBYHXDU', org:200, values:{costorgusemode:'2', expensesassumeshowtypes:'3'}},"
                + "{app:'10MYBGBYHXDU', org:300, values:{costorgusemode:'1', expensesassumeshowtypes:'2'}}],"
                + "bill:{entity:'er_tripreimbursebill', values:{id:0}, controls:{applier:'UserEdit', payer:'BasedataEdit', paymode:'BasedataEdit',"
                + "advconap1:'Container', attachmentpanel:'AttachmentPanel'}}"));
        assertEquals(7L, model.getJSONObject("applier").getLongValue("id"));
        assertEquals(200L, model.getJSONObject("company").getLongValue("id"));
        assertEquals(200L, model.getJSONObject("costcompany").getLongValue("id"));
        assertEquals(1L, model.getJSONObject("currency").getLongValue("id"));
        // Both values match org 200's parameters and not org 300's.
        assertEquals("2", model.getString("costorgusemode"));
        assertEquals("3", model.getString("expensesassumeshowtypes"));
        // The default account row takes currency 1, the same as the bill head.
        assertEquals(1L, model.getJSONArray("accountentry").getJSONObject(0).getJSONObject("accountcurrency").getLongValue("id"));
    }
}
