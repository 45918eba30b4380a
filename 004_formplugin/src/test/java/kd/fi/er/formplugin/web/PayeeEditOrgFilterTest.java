/*
 * Tests the payer picker filter of PayeeEditOrgFilter. It calls Runner.run directly with the
 * plug-in's class name and a parsed JSON scenario, then reads the first opened form from the view.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class PayeeEditOrgFilterTest {

    /** The payer F7 lists the users of the create org and of the orgs below it, not those of another org. */
    @Test
    public void payerF7IsLimitedToTheCreateOrgAndItsSubordinates() {
        // Builds two org trees, 7 → 70 → 71 and a separate 8 → 80. Payee 901 is created under org
        // 7, and an f7 event fires on the payer field.
        JSONObject out = Runner.run(PayeeEditOrgFilter.class.getName(), JSON.parseObject("{store:{"
                + "bos_org:[{id:7},{id:70,parent:{'@ref':'bos_org',id:7}},{id:71,parent:{'@ref':'bos_org',id:70}},"
                + " {id:8},{id:80,parent:{'@ref':'bos_org',id:8}}],"
                + "bos_user:[{id:100,entryentity:[{dpt:{'@ref':'bos_org',id:70}}]},{id:101,entryentity:[{dpt:{'@ref':'bos_org',id:80}}]}],"
                + "er_payeer:[{id:901,name:'Zhang',payer:{'@ref':'bos_user',id:100},createorg:{'@ref':'bos_org',id:7}}]},"
                + "bill:{entity:'er_payeer',id:901,controls:{payer:'UserEdit'}}, events:[{type:'f7',field:'payer'}]}"));
        JSONObject f7 = out.getJSONObject("view").getJSONArray("openedForms").getJSONObject(0);
        assertEquals("bos_user", f7.getString("billFormId"));
        // The filter is compared as an exact string, so the order 7, 70, 71 matters. This covers
        // the create org and both levels below it, while 8 and 80 (and so user 101) stay out.
        assertEquals("[\"entryentity.dpt in (7,70,71)\"]", f7.getJSONArray("filters").toJSONString());
    }
}
