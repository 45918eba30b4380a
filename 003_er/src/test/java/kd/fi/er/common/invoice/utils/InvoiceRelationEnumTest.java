/*
 * Tests that InvoiceUtils2.getRelationEnum classifies each expense or invoice in a bill's
 * invoiceandexpense entry by how many partners it has and whether those partners are shared. A
 * helper builds a bill with automatic invoice mapping turned off and one row per expense/invoice
 * pair. Each test classifies that bill from one view and checks the resulting map by id. Four
 * ThreadCache keys are removed before every test so that values cached by one test cannot affect
 * the next.
 */
package kd.fi.er.common.invoice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;

public class InvoiceRelationEnumTest {

    @Before
    public void clearThreadCache() {
        for (String key : new String[]{"nonAutoMapInvoiceMappingInfo", "nonAutoMapItemMappingInfo",
                "expenserelationenum", "invoicerelationenum"}) {
            ThreadCache.remove(key);
        }
    }

    /** Expense/invoice pairs of the invoiceandexpense entry of a bill that does not map invoices automatically. */
    private static DynamicObject bill(long[][] pairs) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("er_dailyreimbursebill"));
        bill.set("automapinvoice", false);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("invoiceandexpense");
        for (long[] pair : pairs) {
            DynamicObject row = rows.addNew();
            row.set("expenseentryid", pair[0]);
            row.set("invoiceentryid", pair[1]);
        }
        return bill;
    }

    @Test
    public void classifiesEachExpenseByItsInvoices() {
        // e1-A alone; e2,e3 share B; e4 has C and D; e5 has E and F, and F is shared with e6.
        DynamicObject bill = bill(new long[][]{{1, 101}, {2, 102}, {3, 102}, {4, 103}, {4, 104}, {5, 105}, {5, 106}, {6, 106}});

        Map<Long, ItemInvoiceRelationEnum> byExpense = InvoiceUtils2.getRelationEnum(bill, RelationMainView.VIEW_EXPENSE);

        assertEquals(ItemInvoiceRelationEnum.IsOneForOne, byExpense.get(1L));
        assertEquals(ItemInvoiceRelationEnum.IsNForOne, byExpense.get(2L));
        assertEquals(ItemInvoiceRelationEnum.IsNForOne, byExpense.get(3L));
        assertEquals(ItemInvoiceRelationEnum.IsOneForN, byExpense.get(4L));
        // Expense 5 has two invoices, and its invoice F also belongs to expense 6, so both sides
        // are many and the result is IsNForN.
        assertEquals(ItemInvoiceRelationEnum.IsNForN, byExpense.get(5L));
        // Expense 6 has only invoice F, but F is shared, so expense 6 is still IsNForN rather than
        // IsNForOne.
        assertEquals(ItemInvoiceRelationEnum.IsNForN, byExpense.get(6L));
    }

    @Test
    public void classifiesEachInvoiceByItsExpenses() {
        DynamicObject bill = bill(new long[][]{{1, 101}, {2, 102}, {3, 102}, {4, 103}, {4, 104}});

        Map<Long, ItemInvoiceRelationEnum> byInvoice = InvoiceUtils2.getRelationEnum(bill, RelationMainView.VIEW_INVOICE);

        assertEquals(ItemInvoiceRelationEnum.IsOneForOne, byInvoice.get(101L));
        // Named from the expense side: N expenses for one invoice, one expense for N invoices.
        assertEquals(ItemInvoiceRelationEnum.IsNForOne, byInvoice.get(102L));
        // Invoice 103 has one expense, but that expense also has invoice 104, so the result is
        // IsOneForN.
        assertEquals(ItemInvoiceRelationEnum.IsOneForN, byInvoice.get(103L));
        assertEquals(ItemInvoiceRelationEnum.IsOneForN, byInvoice.get(104L));
    }

    @Test
    public void billWithoutRelationsHasNoClassification() {
        // With no relation rows the map is empty, with no default kind filled in.
        assertTrue(InvoiceUtils2.getRelationEnum(bill(new long[0][]), RelationMainView.VIEW_EXPENSE).isEmpty());
    }
}
