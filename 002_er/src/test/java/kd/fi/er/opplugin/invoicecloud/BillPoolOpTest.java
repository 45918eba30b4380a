/*
 * Tests BillPoolOp on daily reimbursement bills through Ops, which builds entities, stores rows
 * and runs an operation. Saving clears the pool link of any invoice row whose pool row is not
 * stored. Submitting links each invoice row to a pool row that keeps the row's departure and
 * destination city.
 */
package kd.fi.er.opplugin.invoicecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class BillPoolOpTest {

    private static final String ENTITY = "er_dailyreimbursebill";

    @Before
    public void setUp() {
        // Runs before each test, so every test starts after Ops.reset rather than after whatever
        // an earlier test stored.
        Ops.reset();
    }

    @Test
    public void saveDropsLinksToPoolRowsThatNoLongerExist() {
        // Only pool row 600 is stored, so the invoice row pointing at 500 has a link to a row that
        // does not exist.
        Ops.stored("er_billingpool", 600L, "invoiceno", "N600");
        DynamicObject bill = Ops.entity(ENTITY, 1L);
        bill.set("billno", "R1");
        bill.set("billstatus", "A");
        bill.set("costcompany", Ops.stored("bos_org", 10L));
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        for (long poolId : new long[] {500L, 600L}) {
            DynamicObject invoice = invoices.addNew();
            // Entry keys are the pool id plus one (501 and 601), so they never equal the pool ids
            // they point at.
            invoice.setPkValue(poolId + 1);
            invoice.set("ispool", true);
            invoice.set("billingpoolid", poolId);
        }
        // The bill is put in the store before the operation, so the assertions below read back
        // what the operation saved.
        MemoryStore.save(bill);

        OperationResult result = Ops.operate(BillPoolOp.class, ENTITY, "save", "save", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        DynamicObjectCollection stored = MemoryStore.get(ENTITY, 1L).getDynamicObjectCollection("invoiceentry");
        // Row 0 pointed at the missing pool row 500, so it loses its pool flag and its id drops to
        // 0; row 1 keeps its link to 600.
        assertFalse(stored.get(0).getBoolean("ispool"));
        assertEquals(0L, stored.get(0).getLong("billingpoolid"));
        assertTrue(stored.get(1).getBoolean("ispool"));
        assertEquals(600L, stored.get(1).getLong("billingpoolid"));
        // Saving leaves the bill status at "A".
        assertEquals("A", MemoryStore.get(ENTITY, 1L).getString("billstatus"));
    }

    @Test
    public void submitKeepsDepartureAndDestinationCityOnThePoolRow() {
        DynamicObject org = Ops.stored("bos_org", 10L);
        // An enabled pool configuration created by the bill's cost company with sync range "all"
        // lets submit put the invoice into the pool.
        Ops.stored("er_bd_billingpoolcfg", 700L, "enable", "1", "createorg", org, "rangofsync", "all");
        DynamicObject bill = Ops.entity(ENTITY, 1L);
        bill.set("billno", "R1");
        bill.set("billstatus", "A");
        bill.set("costcompany", org);
        bill.set("applier", Ops.stored("bos_user", 20L));
        DynamicObject invoice = bill.getDynamicObjectCollection("invoiceentry").addNew();
        invoice.setPkValue(11L);
        invoice.set("invoiceno", "N1");
        invoice.set("invoicecurrency", Ops.stored("bd_currency", 1L));
        invoice.set("totalamount", new BigDecimal("100"));
        invoice.set("poolreimburseamount", new BigDecimal("100"));
        invoice.set("invoicefromcity", "Beijing");
        invoice.set("invoicetocity", "Shanghai");
        MemoryStore.save(bill);

        OperationResult result = Ops.operate(BillPoolOp.class, ENTITY, "submit", "submit", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        DynamicObject stored = MemoryStore.get(ENTITY, 1L).getDynamicObjectCollection("invoiceentry").get(0);
        assertTrue(stored.getBoolean("ispool"));
        // The pool row is looked up by the id the operation wrote on the invoice row, so this also
        // proves that the link was set.
        DynamicObject pool = MemoryStore.get("er_billingpool", stored.getLong("billingpoolid"));
        assertEquals("Beijing", pool.getString("invoicefromcity"));
        assertEquals("Shanghai", pool.getString("invoicetocity"));
    }
}
