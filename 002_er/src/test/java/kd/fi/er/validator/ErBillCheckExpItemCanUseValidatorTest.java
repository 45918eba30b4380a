/*
 * Checks that the expense item validator blocks a reimbursement row whose item is not linked to
 * the bill's bill type, and passes a row whose item is. Both items are enabled leaf items, so only
 * the link decides the result.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class ErBillCheckExpItemCanUseValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        // the relation of expense items to departments, read with given SQL
        DB.execute(DBRoute.basedata, "create table if not exists t_bd_expitemreldept (fexpitemid bigint, frelorgid bigint)");
        DB.execute(DBRoute.basedata, "delete from t_bd_expitemreldept");
    }

    private static DynamicObject reimbursement(long id, DynamicObject item) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        // The company is an unsaved org object with id 10.
        bill.set("company", Ops.entity("bos_org", 10L));
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", item);
        return bill;
    }

    @Test
    public void onlyEnabledItemsLinkedToTheBillTypeMayBeClaimed() {
        DynamicObject notLinked = Ops.stored("er_expenseitemedit", 31L, "number", "E31", "enable", true, "isleaf", true);
        DynamicObject linked = Ops.stored("er_expenseitemedit", 30L, "number", "E30", "enable", true, "isleaf", true);
        // The bill type's number equals the entity number of the bill being checked.
        DynamicObject billType = Ops.stored("er_billtype", 500L, "number", "er_dailyreimbursebill");
        // This row links only item 30 to that bill type; item 31 has no link.
        Ops.stored("er_expenseitembill", 501L, "billtype", billType, "expenseitem", linked);
        // The message numbers the expense row from 1.
        assertEquals(Arrays.asList("第1行的费用项目没有关联此单，不允许提交。"),
                Ops.messages(Ops.validate(new ErBillCheckExpItemCanUseValidator(), "er_dailyreimbursebill", "submit", reimbursement(1L, notLinked))));
        OperationResult ok = Ops.validate(new ErBillCheckExpItemCanUseValidator(), "er_dailyreimbursebill", "submit", reimbursement(2L, linked));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
    }
}
