package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripReqInterBillToCardGridReimburseConvertPluginTest {

    /** Trip requests of different companies are not pushed together: the whole selection is filtered out. */
    @Test
    public void requestsOfDifferentCompaniesAreRefused() {
        JSONObject out = Runner.run(TripReqInterBillToCardGridReimburseConvertPlugin.class.getName(), JSON.parseObject("{store:{bos_org:[{id:1},{id:2}],"
                + " er_tripreqbill_inter:[{id:1,billno:'I1',company:{'@ref':'bos_org',id:1}},{id:2,billno:'I2',company:{'@ref':'bos_org',id:2}}]},"
                + " convert:{source:'er_tripreqbill_inter', target:'er_tripreimbursebill', bills:[1,2], fields:{company:'company'}}}"));
        JSONObject returned = out.getJSONObject("returned");
        assertEquals(0, returned.getJSONArray("targets").size());
        assertEquals("[\"id not in (1,2)\"]", returned.getJSONArray("sourceFilters").toJSONString());
        assertEquals("当前选择的出差申请单的申请人公司不一致，请重新选择。", returned.getString("filterDescription"));
    }
}
