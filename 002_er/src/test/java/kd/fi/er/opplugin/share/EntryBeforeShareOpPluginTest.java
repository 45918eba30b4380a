package kd.fi.er.opplugin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class EntryBeforeShareOpPluginTest {

    private static final String ENTITY = "er_applyprojectbill";

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void orgRuleRatesMustAddUpToAHundredAndNoShareClearsTheRules() {
        DynamicObject bill = Ops.entity(ENTITY, 1L);
        bill.set("billstatus", "A");
        bill.set("isbeforeshare", true);
        bill.set("sharerule", "orgrule");
        bill.set("sharemethod", "rate");
        DynamicObject exp = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        DynamicObject company = Ops.stored("bos_org", 10L);
        for (String rate : new String[] {"30", "60"}) {
            DynamicObject rule = exp.getDynamicObjectCollection("expenseentryentity_rule").addNew();
            rule.set("entrycostcompany_orgrule", company);
            rule.set("entrycostdept_orgrule", company);
            rule.set("sharerate_comrule", new BigDecimal(rate));
        }
        OperationResult result = Ops.operate(EntryBeforeShareOpPlugin.class, ENTITY, "save", "save", bill);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("在第1行立项明细中分摊比例合计不等于100%，请先修改分摊比例。"), Ops.messages(result));
        assertEquals(null, MemoryStore.get(ENTITY, 1L));

        bill.set("isbeforeshare", false);
        bill.getDynamicObjectCollection("sharedetailentry").addNew();
        OperationResult off = Ops.operate(EntryBeforeShareOpPlugin.class, ENTITY, "save", "save", bill);
        assertEquals(Ops.messages(off).toString(), true, off.isSuccess());
        DynamicObject stored = MemoryStore.get(ENTITY, 1L);
        assertEquals(0, stored.getDynamicObjectCollection("sharedetailentry").size());
        assertEquals(0, stored.getDynamicObjectCollection("expenseentryentity").get(0)
                .getDynamicObjectCollection("expenseentryentity_rule").size());
    }
}
