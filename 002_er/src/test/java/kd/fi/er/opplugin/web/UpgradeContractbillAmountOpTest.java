/*
 * Checks the contract amount upgrade on bills passed in. A change bill is refused with one
 * message. A submitted non-framework contract must succeed, and its available amounts are taken
 * from its unpaid amounts.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class UpgradeContractbillAmountOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Every contract is in status B, not a framework contract, and owes 500 unpaid and 70 unpaid
     * in original currency.
     */
    private static DynamicObject contract(long id, String detailType) {
        DynamicObject bill = Ops.entity("er_contractbill", id);
        bill.set("detailtype", detailType);
        bill.set("billstatus", "B");
        bill.set("frameworkcontract", false);
        bill.set("notpayamount", new BigDecimal("500"));
        bill.set("orinotpayamount", new BigDecimal("70"));
        return bill;
    }

    @Test
    public void selectedContractsGetTheirAvailableAmountsRecalculated() {
        assertEquals(Arrays.asList("合同台账变更单无需升级。"), Ops.messages(Ops.operate(UpgradeContractbillAmountOp.class,
                "er_contractbill", "upgradecontractdata", "donothing", contract(1L, "biztype_changebill"))));

        DynamicObject bill = contract(2L, "biztype_applybill");
        OperationResult ok = Ops.operate(UpgradeContractbillAmountOp.class, "er_contractbill", "upgradecontractdata", "donothing", bill);
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
        // The base and original-currency unpaid amounts (500 and 70) become availableamount and
        // oriavailableamount on the object passed in.
        assertEquals(0, new BigDecimal("500").compareTo(bill.getBigDecimal("availableamount")));
        assertEquals(0, new BigDecimal("70").compareTo(bill.getBigDecimal("oriavailableamount")));
    }
}
