/*
 * Runs the desktop user-info check on a new daily reimbursement with and without a base-currency
 * record for the user's company, expecting the open to go ahead in the first case and to be
 * cancelled in the second.
 */
package kd.fi.er.formplugin.billnewcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class CheckCurrentUserInfoPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** A new bill opens for a user whose main department belongs to a company with a base currency; without that currency it does not. */
    @Test
    public void newBillOpensForAUserWithCompanyAndCurrency() {
        // Same store as the mobile test, but the bill has no kind; user 5's department 70 sits
        // under company 7, and %s adds or leaves out the record linking company 7 to currency 1.
        String org = "{user:{id:5,name:'u'}, store:{bos_org_pattern:[{id:1,patterntype:'1'}], bos_org:[{id:7,name:'C',orgpattern:1},{id:70,name:'D',parent:7}],"
                + " bos_user:[{id:5,name:'u',entryentity:[{dpt:{'@ref':'bos_org',id:70},position:'P',ispartjob:false}]}], bd_currency:[{id:1,name:'CNY'}]%s},"
                + " bill:{entity:'er_dailyreimbursebill', status:'ADDNEW'}}";
        JSONObject out = ScreenRun.run(CheckCurrentUserInfoPlugin.class, String.format(org, ", bd_accountingsys_base:[{id:1,baseacctorg:7,basecurrrency:1}]"));
        assertEquals("", ScreenRun.shown(out));
        assertFalse(out.getJSONObject("view").getBooleanValue("closed"));
        // The message arrives as an openCancelled entry, so the form is refused before it shows.
        assertEquals("openCancelled: 本位币为空，请联系管理员设置。\n", ScreenRun.shown(ScreenRun.run(CheckCurrentUserInfoPlugin.class, String.format(org, ""))));
    }
}
