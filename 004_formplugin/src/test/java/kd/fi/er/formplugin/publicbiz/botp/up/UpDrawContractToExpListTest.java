/*
 * Checks that the contract-estimate draw list, opened from a public reimbursement, keeps only
 * estimates of the reimbursement's payer that none of its expense rows already reference.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class UpDrawContractToExpListTest {

    /** For a reimbursement, only the payer's contract estimates not yet drawn are listed. */
    @Test
    public void listsThePayersUndrawnEstimates() {
        // Of estimates 11, 12 and 13, 11 drops out because an expense row already holds
        // wbsrcbillid 11, and 13 because its supplier 4 is not payer 3.
        JSONObject out = ScreenRun.run(UpDrawContractToExpList.class, "{store:{bd_supplier:[{id:3},{id:4}], er_contractestimatebill:["
                + "{id:11,supplier:{'@ref':'bd_supplier',id:3}},{id:12,supplier:{'@ref':'bd_supplier',id:3}},{id:13,supplier:{'@ref':'bd_supplier',id:4}}]},"
                + " bill:{entity:'er_contractestimatebill', parent:{entity:'er_publicreimbursebill',"
                + " values:{billpayerid:{'@ref':'bd_supplier',id:3}, expenseentryentity:[{wbsrcbillid:11}]}}}}");
        assertEquals("[12]", out.getJSONObject("list").getJSONArray("rows").toJSONString());
    }
}
