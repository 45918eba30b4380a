package kd.fi.er.validator.invoicecloud.withholdingtax;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.testsupport.Ops;

public class WithholdingTaxValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject prepay(long id, boolean bearsTax) {
        DynamicObject bill = Ops.entity("er_prepaybill", id);
        bill.set("whtaxbear", bearsTax);
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("wbsrcbilltype", "er_contractbill");
        row.set("wbsrcbillid", 5L);
        return bill;
    }

    /** Prepayments pushed from one contract must agree on bearing the withholding tax. */
    @Test
    public void prepaymentsOfOneContractAgreeOnBearingTheTax() {
        Ops.stored("er_prepaybill", 9L, "billno", "YF-9", "whtaxbear", true);
        BFTrackerServiceHelper.addLink("er_contractbill", 5L, "er_prepaybill", 9L);
        OperationResult result = Ops.validate(new WithholdingTaxValidator(), "er_prepaybill", "submit", prepay(1L, false), prepay(2L, true));
        assertEquals(Arrays.asList("与上游单据关联的其它er_prepaybill（YF-9）的“whtaxbear”不一致，不允许提交。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
