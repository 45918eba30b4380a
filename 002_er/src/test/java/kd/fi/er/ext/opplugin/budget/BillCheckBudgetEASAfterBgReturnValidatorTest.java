package kd.fi.er.ext.opplugin.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.testsupport.Ops;

public class BillCheckBudgetEASAfterBgReturnValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        DispatchServiceHelper.clear();
    }

    /** After the budget is taken, EAS's flag is copied onto the bill; a refused bill gets the reason. */
    @Test
    public void theFlagAfterTakingTheBudgetIsCopiedAndARefusalReported() {
        BillCheckBudgetEASValidatorTest.easAnswers("{\"isOverBudget\":false}", 2L);
        DynamicObject checked = BillCheckBudgetEASValidatorTest.bill(1L);
        checked.set("isoverbudget", true);
        OperationResult result = Ops.validate(new BillCheckBudgetEASAfterBgReturnValidator(), "er_dailyreimbursebill", "submit",
                checked, BillCheckBudgetEASValidatorTest.bill(2L));
        assertFalse(checked.getBoolean("isoverbudget"));
        List<String> messages = Ops.messages(result);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("预算不足，请联系管理员。详细信息为： 费用超出预算"));
        assertEquals(Arrays.<Object>asList(1L), result.getSuccessPkIds());
    }
}
