/*
 * Checks that auditing a stakeholder change bill writes its after-change applier and stakeholders
 * into the original project application bill, which the change row finds by bill type and bill
 * number. The original is stored with applier 100. The change row names it "P1" and carries
 * applier 101 and stakeholder 102. After the audit the stored original holds applier 101 and
 * exactly one stakeholder row, pointing at user 102.
 */
package kd.fi.er.opplugin.stakeholderchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class ErstakeholderWriteBackOpTest {

    @Before
    public void setUp() {
        // Clears the in-memory store before each test, so bills stored by one test are never seen
        // by another.
        Ops.reset();
    }

    @Test
    public void theNewApplierAndStakeholderAreWrittenToTheOriginalBill() {
        Ops.stored("er_applyprojectbill", 1L, "billno", "P1", "applier", Ops.stored("bos_user", 100L, "name", "张三"));
        DynamicObject newApplier = Ops.stored("bos_user", 101L, "name", "李四");
        DynamicObject stakeholder = Ops.stored("bos_user", 102L, "name", "王五");

        DynamicObject change = Ops.entity("er_stakeholderchangebill", 5L);
        DynamicObject row = change.getDynamicObjectCollection("changeentryentity").addNew();
        row.set("oribilltype", "er_applyprojectbill");
        row.set("oribillno", "P1");
        row.set("applierafter", newApplier);
        // The after-change stakeholders are a collection of rows, each referencing a user through
        // fbasedataid; on the stored bill the same reference is read back as FBASEDATAID_id.
        row.getDynamicObjectCollection("stakeholderafter").addNew().set("fbasedataid", stakeholder);

        OperationResult result = Ops.operate(ErstakeholderWriteBackOp.class, "er_stakeholderchangebill", "audit", "audit", change);
        // The operation messages are the failure text, so a refusal shows its reason.
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        DynamicObject original = MemoryStore.get("er_applyprojectbill", 1L);
        assertEquals(101L, original.getDynamicObject("applier").getPkValue());
        assertEquals(1, original.getDynamicObjectCollection("projectower").size());
        assertEquals(102L, original.getDynamicObjectCollection("projectower").get(0).getLong("FBASEDATAID_id"));
    }
}
