/*
 * Runs the exchange-rate check with two F7 picks on the entry currency field and checks the
 * warning it shows for a currency with no stored rate.
 */
package kd.fi.er.formplugin.billnewcheck;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class CheckExchangeratePluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** Picking an entry currency with a stored rate to the bill's currency passes; one without a rate warns the user. */
    @Test
    public void currencyWithoutRateWarns() {
        // Company 7's base record names exchange table 501, and the only rate in that table links
        // currencies 2 and 1; row 0 picks 2 (USD), which has that rate, and row 1 picks 3 (EUR),
        // which has none.
        JSONObject out = ScreenRun.run(CheckExchangeratePlugin.class, "{store:{bd_currency:[{id:1,name:'CNY'},{id:2,name:'USD'},{id:3,name:'EUR'}],"
                + "bos_org:[{id:7,name:'O'}], bd_accountingsys_base:[{id:1,baseacctorg:7,basecurrrency:1,exratetable:501}],"
                + "bd_exrate_tree:[{id:601,exctable:501,orgcur:2,cur:1,excval:7.1,effectdate:'2020-01-01'}]},"
                + "bill:{entity:'er_dailyreimbursebill', values:{currency:{'@ref':'bd_currency',id:1},"
                + "company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7}, expenseentryentity:[{orientryamount:1.0},{orientryamount:2.0}]},"
                + "controls:{entrycurrency:'BasedataEdit'}},"
                + "events:[{type:'f7', field:'entrycurrency', row:0, selected:[2]}, {type:'f7', field:'entrycurrency', row:1, selected:[3]}]}");
        // A single message entry is expected, so the USD pick raised none.
        assertEquals("message: 该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工修改汇率。\n\n", ScreenRun.shown(out));
    }
}
