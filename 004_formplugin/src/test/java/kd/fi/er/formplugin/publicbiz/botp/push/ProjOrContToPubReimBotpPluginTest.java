package kd.fi.er.formplugin.publicbiz.botp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ProjOrContToPubReimBotpPluginTest {

    /** Contracts whose payment applications disagree on bearing the withholding tax are not pushed together. */
    @Test
    public void disagreeingTaxBearingStopsThePush() {
        JSONObject out = Runner.run(ProjOrContToPubReimBotpPlugin.class.getName(), JSON.parseObject("{store:{er_contractbill:[{id:1,billno:'C1'},{id:2,billno:'C2'}],"
                + " er_prepaybill:[{id:21,whtaxbear:true,expenseentryentity:[{wbsrcbillid:1}]},{id:22,whtaxbear:false,expenseentryentity:[{wbsrcbillid:2}]}]},"
                + " convert:{source:'er_contractbill', target:'er_publicreimbursebill', bills:[1,2], fields:{billno:'billno'}}}"));
        JSONObject error = out.getJSONObject("error");
        assertEquals("kd.bos.exception.KDBizException", error.getString("type"));
        assertTrue(error.getString("message"), error.getString("message").endsWith("不一致，不允许多选下推。"));
    }
}
