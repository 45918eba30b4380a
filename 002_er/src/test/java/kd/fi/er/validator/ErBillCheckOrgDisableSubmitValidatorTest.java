package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.testsupport.Ops;

public class ErBillCheckOrgDisableSubmitValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject org(long id, boolean enabled, boolean frozen) {
        DynamicObject org = Ops.stored("bos_org", id, "enable", enabled);
        Ops.stored("bos_org_structure", id, "view", Ops.stored("bos_org_viewschema", 1L, "number", "01"), "org", org, "isfreeze", frozen);
        return org;
    }

    private static DynamicObject reimbursement(long id, DynamicObject dept, DynamicObject costDept) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("company", org(10L, true, false));
        bill.set("org", dept);
        bill.set("costdept", costDept);
        bill.set("costcompany", org(10L, true, false));
        return bill;
    }

    /** The applicant's department may not be frozen, the bearing department not disabled. */
    @Test
    public void frozenOrDisabledOrgsStopTheBill() {
        DynamicObject frozenDept = org(20L, true, true);
        DynamicObject disabledDept = org(30L, false, false);
        DynamicObject dept = org(40L, true, false);
        OperationResult result = Ops.validate(new ErBillCheckOrgDisableSubmitValidator(EntityTypeEnum.DAILYREIMBURSEBILL),
                "er_dailyreimbursebill", "submit", reimbursement(1L, frozenDept, disabledDept), reimbursement(2L, dept, dept));
        assertEquals(Arrays.asList("单头“部门”已封存，请重新填写后提交。", "单据单头“费用承担部门”已禁用，请重新填写后提交。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
