package kd.fi.er.formplugin.publicbiz.botp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ContractPushBotpPluginTest {

    private static JSONObject merged(int secondApplier) {
        JSONObject out = Runner.run(ContractPushBotpPlugin.class.getName(), JSON.parseObject("{user:{id:2}, store:{bos_org_pattern:[{id:1,patterntype:'1'}], bos_org:[{id:100,orgpattern:1},{id:10,parent:100}],"
                + " bos_user:[{id:2,entryentity:[{dpt:{'@ref':'bos_org',id:10},ispartjob:false}]},{id:3},{id:4}],"
                + " er_contractbill:[{id:1,billno:'C1',applier:{'@ref':'bos_user',id:3}},{id:2,billno:'C2',applier:{'@ref':'bos_user',id:"
                + secondApplier + "}}]}, convert:{source:'er_contractbill', target:'er_publicreimbursebill', bills:[1,2], merge:true,"
                + " fields:{applier:'applier'}}}"));
        return out.getJSONObject("returned").getJSONArray("targets").getJSONObject(0);
    }

    /**
     * Contracts merged into one bill (the source rows hold the applier's id, as in the host): of two appliers the bill's
     * applier, org and company become the current user's (department 10 of company 100); of one applier they stay.
     */
    @Test
    public void mergedAppliersBecomeTheCurrentUser() {
        JSONObject target = merged(4);
        assertEquals(2L, target.getJSONObject("applier").getLongValue("id"));
        assertEquals(10L, target.getJSONObject("org").getLongValue("id"));
        assertEquals(100L, target.getJSONObject("company").getLongValue("id"));
        target = merged(3);
        assertEquals(3L, target.getJSONObject("applier").getLongValue("id"));
        assertFalse(target.containsKey("applier_id"));
    }
}
