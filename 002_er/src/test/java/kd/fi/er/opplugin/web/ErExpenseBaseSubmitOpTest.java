/*
 * Checks the expense submit rule that the header cost center must be a leaf. Two bills use company
 * A as company, org, cost company and cost department, and differ only in whether their cost
 * center is a leaf. The non-leaf bill is refused with one message and the leaf one passes.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class ErExpenseBaseSubmitOpTest {

    /**
     * Org stored in setUp and used for every org field of the bills, so the org checks of the
     * submit see one enabled, unfrozen org.
     */
    private DynamicObject company;

    @Before
    public void setUp() {
        Ops.reset();
        company = Ops.stored("bos_org", 10L, "name", "公司A", "enable", true);
        // neither frozen nor disabled: the orgs pass the org check of the submit
        Ops.stored("bos_org_structure", 10L, "view", Ops.stored("bos_org_viewschema", 1L, "number", "01"), "org", company, "isfreeze", false);
    }

    /** A bill whose cost company is company A and whose cost center (of company A) is or is not a leaf. */
    private DynamicObject reimbursement(long id, boolean leafCenter) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("company", company);
        bill.set("org", company);
        bill.set("costcompany", company);
        bill.set("costdept", company);
        // Each bill gets its own cost center, id 20 plus the bill id, accounted to company A, so
        // the leaf flag is the only difference between them.
        bill.set("std_costcenter", Ops.stored("bos_costcenter", 20L + id, "isleaf", leafCenter, "accountorg", company));
        bill.getDynamicObjectCollection("expenseentryentity");
        return bill;
    }

    @Test
    public void theCostCenterMustBeALeafOfTheCostCompany() {
        OperationResult bad = Ops.operate(ErExpenseBaseSubmitOp.class, "er_dailyreimbursebill", "submit", "submit", reimbursement(1L, false));
        assertEquals(Arrays.asList("单头“成本中心”须为末级成本中心。"), Ops.messages(bad));

        OperationResult ok = Ops.operate(ErExpenseBaseSubmitOp.class, "er_dailyreimbursebill", "submit", "submit", reimbursement(2L, true));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
    }
}
