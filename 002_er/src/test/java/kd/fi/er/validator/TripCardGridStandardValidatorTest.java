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

public class TripCardGridStandardValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject bill(long id, long companyId, boolean secondRowHasCurrency) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", companyId));
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        trip.getDynamicObjectCollection("entryentity").addNew().set("stdentrycurrency", Ops.stored("bd_currency", 1L));
        trip.getDynamicObjectCollection("entryentity").addNew().set("stdentrycurrency", secondRowHasCurrency ? Ops.stored("bd_currency", 1L) : null);
        return bill;
    }

    /** With the trip standard on, each detail row needs its standard currency; companies without it are not checked. */
    @Test
    public void standardCurrencyIsRequiredWhenTheTripStandardIsOn() {
        ErCommonUtils.saveEMParameter(10L, "tripstandard", "1");
        OperationResult result = Ops.validate(new TripCardGridStandardValidator(), "er_tripreimbursebill", "submit",
                bill(1L, 10L, false), bill(2L, 10L, true), bill(3L, 20L, false));
        assertEquals(Arrays.asList("行程1：第2行明细，stdentrycurrency不允许为空。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L, 3L), result.getSuccessPkIds());
    }
}
