package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class TripDateControlValidatorTest {

    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject reimbursement(long id, int secondStart) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", 10L, "name", "华东公司"));
        bill.set("billkind", "0");
        DynamicObject first = bill.getDynamicObjectCollection("tripentry").addNew();
        first.set("startdate", new Date(DAY));
        first.set("enddate", new Date(5 * DAY));
        DynamicObject second = bill.getDynamicObjectCollection("tripentry").addNew();
        second.set("startdate", new Date(secondStart * DAY));
        second.set("enddate", new Date(9 * DAY));
        return bill;
    }

    /** With trip date control and the trip standard on, a trip may not start before the previous one ends. */
    @Test
    public void aTripMayNotStartBeforeThePreviousEnds() {
        ErCommonUtils.saveEMParameter(10L, "tripdatecontrol", "1");
        ErCommonUtils.saveEMParameter(10L, "tripstandard", "1");
        OperationResult result = Ops.validate(new TripDateControlValidator(), "er_tripreimbursebill", "submit",
                reimbursement(1L, 3), reimbursement(2L, 5));
        assertEquals(Arrays.asList("“华东公司”已开启“行程期间控制”系统参数。第2行与之前的行程日期有冲突，请重新调整行程的行程日期。"),
                Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
