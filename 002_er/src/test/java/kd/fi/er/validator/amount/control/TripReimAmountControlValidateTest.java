package kd.fi.er.validator.amount.control;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class TripReimAmountControlValidateTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject reimbursement(long id, int travelers, int yearsAgo) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", 10L));
        DynamicObject row = bill.getDynamicObjectCollection("tripentry").addNew().getDynamicObjectCollection("entryentity").addNew();
        row.set("travelexpenseitem", Ops.stored("er_tripexpenseitem", 3L, "isreimburseamountctl", "1"));
        for (int i = 0; i < travelers; i++) {
            row.getDynamicObjectCollection("trip2travelers").addNew().set("fbasedataid_id", 100L + i);
        }
        Calendar happened = Calendar.getInstance();
        happened.add(Calendar.YEAR, -yearsAgo);
        row.set("travelhappendate", happened.getTime());
        return bill;
    }

    /** Personal quota control on trip bills: one traveller per row, and no costs from two years back. */
    @Test
    public void personalQuotaRowsHaveOneTravellerAndARecentMonth() {
        ErCommonUtils.saveEMParameter(10L, "isreimburselimitcontrol", "1");
        ErCommonUtils.saveEMParameter(10L, "empquotaapplicablebill", "2");
        OperationResult result = Ops.validate(new TripReimAmountControlValidate(), "er_tripreimbursebill", "submit",
                reimbursement(1L, 2, 0), reimbursement(2L, 1, 2));
        assertEquals(Arrays.asList("不支持多出差人的个人额度控制，请重新选择单个出差人。", "费用归属月份在两年前，不允许报销，请修改费用归属月份。"),
                Ops.messages(result));
    }
}
