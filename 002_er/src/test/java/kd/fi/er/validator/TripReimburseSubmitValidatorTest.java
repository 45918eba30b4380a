package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.testsupport.Ops;

public class TripReimburseSubmitValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject reimbursement(long id, String tax) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", 10L));
        bill.set("billkind", "0");
        bill.set("encashamount", BigDecimal.ZERO);
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        trip.set("startdate", new Date(86400000L));
        trip.set("enddate", new Date(3 * 86400000L));
        trip.set("tripamount", new BigDecimal("100"));
        DynamicObject row = trip.getDynamicObjectCollection("entryentity").addNew();
        row.set("exchangerate", BigDecimal.ONE);
        row.set("expenseitem", Ops.stored("er_tripexpenseitem", 2L, "number", "002"));
        row.set("orientryamount", new BigDecimal("100"));
        row.set("entryamount", new BigDecimal("100"));
        row.set("taxamount", new BigDecimal(tax));
        return bill;
    }

    /** A transport detail's tax may not exceed its amount (the check stops the batch at that bill). */
    @Test
    public void aTransportDetailsTaxMayNotExceedItsAmount() {
        OperationResult result = Ops.validate(new TripReimburseSubmitValidator(), "er_tripreimbursebill", "submit",
                reimbursement(1L, "6"), reimbursement(2L, "120"));
        assertEquals(Arrays.asList("报销金额必须大于税额。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(1L), result.getSuccessPkIds());
    }
}
