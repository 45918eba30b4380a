package kd.fi.er.opplugin.publicbiz.bill.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class PubBizApplyToChangeBillOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject change(long id, String applyAmount) {
        DynamicObject bill = Ops.entity("er_applyprojectbill", id);
        bill.set("billno", "P" + id);
        bill.set("detailtype", "biztype_changebill");
        bill.set("oriapplyamount", new BigDecimal(applyAmount));
        bill.set("oriusedamount", new BigDecimal("300"));
        bill.set("approveamount", new BigDecimal(applyAmount));
        bill.getDynamicObjectCollection("expenseentryentity");
        return bill;
    }

    @Test
    public void aChangeCannotCutTheProjectBelowWhatIsUsed() {
        OperationResult below = Ops.operate(PubBizApplyToChangeBillOp.class, "er_applyprojectbill", "submit", "submit", change(1L, "200"));
        assertEquals(Arrays.asList("变更后的申请金额200不能小于已使用金额300。"), Ops.messages(below));

        OperationResult ok = Ops.operate(PubBizApplyToChangeBillOp.class, "er_applyprojectbill", "submit", "submit", change(2L, "300"));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
    }
}
