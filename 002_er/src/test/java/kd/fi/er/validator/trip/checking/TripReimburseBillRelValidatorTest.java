package kd.fi.er.validator.trip.checking;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class TripReimburseBillRelValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject reimbursement(long id, String clearedFrom) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", 10L));
        bill.getDynamicObjectCollection("writeoffapply");
        bill.getDynamicObjectCollection("clearloanentry").addNew().set("srcbilltype", clearedFrom);
        return bill;
    }

    /** With "needtripreq" on, a reimbursement must clear a loan of a trip request (or write off one). */
    @Test
    public void aTripReimbursementMustComeFromATripRequest() {
        ErCommonUtils.saveEMParameter(10L, "needtripreq", "1");
        OperationResult result = Ops.validate(new TripReimburseBillRelValidator(), "er_tripreimbursebill", "submit",
                reimbursement(1L, "er_dailyloanbill"), reimbursement(2L, "er_tripreqbill_inter"));
        assertEquals(Arrays.asList("请关联出差申请后再提交。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
