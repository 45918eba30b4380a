/*
 * Checks the amount upgrade of apply project bills in two ways. The selected-bill key runs on the
 * bills passed in: a change bill is refused and an apply bill gets new amounts. The upgrade-all
 * key is run by the runner from a JSON case file, and the test reads the store changes it reports
 * instead of any single bill.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Ops;

public class UpgradeApprojectbillAmountOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Every project has an approved amount of 800, an accumulated approved amount of 900 and a
     * contract amount of 0; only its detail type and status vary.
     */
    private static DynamicObject project(long id, String detailType, String status) {
        DynamicObject bill = Ops.entity("er_applyprojectbill", id);
        bill.set("detailtype", detailType);
        bill.set("billstatus", status);
        bill.set("approveamount", new BigDecimal("800"));
        bill.set("acapproveamount", new BigDecimal("900"));
        bill.set("contractamount", BigDecimal.ZERO);
        return bill;
    }

    @Test
    public void selectedApplyBillsGetTheirAmountsRecalculated() {
        // The bill is refused because its detail type is biztype_changebill, even though its
        // status is C.
        assertEquals(Arrays.asList("立项变更单无需升级。"), Ops.messages(Ops.operate(UpgradeApprojectbillAmountOp.class,
                "er_applyprojectbill", "upgradeselectapplyproject", "donothing", project(1L, "biztype_changebill", "C"))));

        DynamicObject saved = project(2L, "biztype_applybill", "A");
        OperationResult ok = Ops.operate(UpgradeApprojectbillAmountOp.class, "er_applyprojectbill", "upgradeselectapplyproject",
                "donothing", saved);
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
        // The available amount ends at 800, equal to approveamount and not to acapproveamount
        // (900). compareTo ignores scale, so 800 and 800.00 both pass.
        assertEquals(0, new BigDecimal("800").compareTo(saved.getBigDecimal("availableamount")));
        // With a contract amount of 0, the paid amount is recalculated to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getBigDecimal("payamount")));
    }

    /** The upgrade-all key recalculates every stored apply bill, whichever is selected; a share bill stays as it is. */
    @Test
    public void upgradeAllRecalculatesEveryStoredApplyBill() {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        JSONObject out = Runner.runFile(UpgradeApprojectbillAmountOp.class.getName(), Paths.get("src/test/resources/runs/UpgradeApprojectbillAmountOp.json"));
        // The runner reports a thrown exception under "error"; printing the whole output as the
        // message shows the cause when this fails.
        assertNull(out.toJSONString(), out.get("error"));
        // storeChanges lists each changed row of an entity, with the old and new value of each
        // field. Exactly two apply bills change here: 821 and then 823.
        JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_applyprojectbill").getJSONArray("changed");
        assertEquals(2, changed.size());
        assertEquals(821, changed.getJSONObject(0).getIntValue("id"));
        assertEquals(3000, changed.getJSONObject(0).getJSONObject("fields").getJSONObject("availableamount").getIntValue("new"));
        assertEquals(823, changed.getJSONObject(1).getIntValue("id"));
        // Bill 823 gets 6000 both as available and as unpaid amount, while only the available
        // amount is checked for 821.
        assertEquals(6000, changed.getJSONObject(1).getJSONObject("fields").getJSONObject("availableamount").getIntValue("new"));
        assertEquals(6000, changed.getJSONObject(1).getJSONObject("fields").getJSONObject("notpayamount").getIntValue("new"));
    }
}
