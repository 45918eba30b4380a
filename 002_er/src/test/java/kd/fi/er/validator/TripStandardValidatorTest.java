package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class TripStandardValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject reimbursement(long id, String isOver) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", 10L));
        DynamicObject row = bill.getDynamicObjectCollection("tripentry").addNew().getDynamicObjectCollection("entryentity").addNew();
        row.set("expenseitem", Ops.stored("er_tripexpenseitem", 5L, "attribute", "5"));
        row.set("triparea", Ops.stored("er_triparea", 1L));
        row.set("isover", isOver);
        return bill;
    }

    /** Under strict trip-standard control a detail over the standard cannot be submitted. */
    @Test
    public void anOverStandardDetailIsRefusedUnderStrictControl() {
        ErCommonUtils.saveEMParameter(10L, "tripstandard", "1");
        ErCommonUtils.saveEMParameter(10L, "tripstandcontype", "1");
        OperationResult result = Ops.validate(new TripStandardValidator(), "er_tripreimbursebill", "submit",
                reimbursement(1L, "1"), reimbursement(2L, "0"));
        assertEquals(Arrays.asList("行程1，第1行明细，报销金额已超标，不允许提交。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
