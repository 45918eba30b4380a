package kd.fi.er.formplugin.publicbiz.botp.push;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ContractPushBotpPluginTest {

    /** Contracts of two appliers merged into one bill: the bill's applier and org become the current user's. */
    @Test
    public void mergedAppliersBecomeTheCurrentUser() {
        JSONObject out = Runner.run(ContractPushBotpPlugin.class.getName(), JSON.parseObject("{user:{id:2}, store:{bos_org:[{id:10}],"
                + " bos_user:[{id:2,entryentity:[{dpt:{'@ref':'bos_org',id:10},ispartjob:false}]},{id:3},{id:4}],"
                + " er_contractbill:[{id:1,billno:'C1',applier:{'@ref':'bos_user',id:3}},{id:2,billno:'C2',applier:{'@ref':'bos_user',id:4}}]},"
                + " convert:{source:'er_contractbill', target:'er_publicreimbursebill', bills:[1,2], merge:true, fields:{applier:'applier'}}}"));
        JSONObject target = out.getJSONObject("returned").getJSONArray("targets").getJSONObject(0);
        assertEquals(2L, target.getLongValue("applier_id"));
        assertEquals(10L, target.getJSONObject("org").getLongValue("id"));
    }
}
