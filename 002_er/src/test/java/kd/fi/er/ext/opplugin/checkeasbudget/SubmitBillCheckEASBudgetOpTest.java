package kd.fi.er.ext.opplugin.checkeasbudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.ext.opplugin.budget.BillCheckBudgetEASValidatorTest;
import kd.fi.er.testsupport.Ops;

public class SubmitBillCheckEASBudgetOpTest {

    @Before
    public void setUp() {
        Ops.reset();
        DispatchServiceHelper.clear();
    }

    /** Without a link to EAS the bill is refused before any call; with one, an over-budget bill is refused. */
    @Test
    public void submitChecksTheEasBudget() {
        BillCheckBudgetEASValidatorTest.easAnswers(null, 3L);
        assertEquals(Arrays.asList("预算检查失败：未获取到目标系统连接配置信息，请联系管理员。"), Ops.messages(Ops.operate(
                SubmitBillCheckEASBudgetOp.class, "er_dailyreimbursebill", "submit", "submit", BillCheckBudgetEASValidatorTest.bill(1L))));

        DynamicObject link = Ops.entity("er_config_webservice", 1L);
        link.set("slnName", "eas");
        DynamicObject row = link.getDynamicObjectCollection("f7propery").addNew();
        row.set("key", "ip_port");
        row.set("val", "127.0.0.1:1");
        kd.bos.orm.datastore.MemoryStore.save(link);
        OperationResult result = Ops.operate(SubmitBillCheckEASBudgetOp.class, "er_dailyreimbursebill", "submit", "submit",
                BillCheckBudgetEASValidatorTest.bill(2L), BillCheckBudgetEASValidatorTest.bill(3L));
        List<String> messages = Ops.messages(result);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("预算不足，请联系管理员。详细信息为： 费用超出预算"));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
