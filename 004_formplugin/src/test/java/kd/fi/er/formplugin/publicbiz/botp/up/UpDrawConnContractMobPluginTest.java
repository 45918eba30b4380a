package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class UpDrawConnContractMobPluginTest {

    /** Opened from a contract, the picker lists approved apply bills of the contract's applier. */
    @Test
    public void listsApprovedApplyBillsOfTheApplier() {
        JSONObject out = ScreenRun.run(UpDrawConnContractMobPlugin.class, "{store:{bos_user:[{id:2}]}, bill:{entity:'er_upconncontract',"
                + " parent:{entity:'er_contractbill', values:{applier:{'@ref':'bos_user',id:2}}}}}");
        assertEquals("((detailtype = 'biztype_applybill' and billstatus in ('E','F'))"
                + " and (projectower.FBASEDATAID_id in 2 or applier = 2))", ScreenRun.control(out, "billlistap").getString("filter"));
    }
}
