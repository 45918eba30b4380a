/*
 * Checks GoodCodeMappingItemUniqueValidator on save. A mapping needs at least one factor, and
 * within one batch a mapping equal to an earlier one is refused while the earlier one passes.
 */
package kd.fi.er.validator.invoicecloud.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class GoodCodeMappingItemUniqueValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * This test uses two separate validate calls, one with a mapping lacking factors and one with
     * inv_invoicetype set.
     */
    @Test
    public void aMappingNeedsABillOrInvoiceFactor() {
        DynamicObject empty = Ops.entity("er_goodcodemapping", 1L);
        empty.set("inv_invoicetype", "");
        assertEquals(Arrays.asList("单据因素与发票因素至少需要录入一项。"),
                Ops.messages(Ops.validate(new GoodCodeMappingItemUniqueValidator(), "er_goodcodemapping", "save", empty)));

        DynamicObject withType = Ops.entity("er_goodcodemapping", 2L);
        withType.set("inv_invoicetype", "1");
        OperationResult ok = Ops.validate(new GoodCodeMappingItemUniqueValidator(), "er_goodcodemapping", "save", withType);
        // The messages are the assertion text, so a failure shows what the validator reported.
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
    }

    /** Two mappings of one batch with the same factors and no entry rows are duplicates: the second is refused. */
    @Test
    public void twoEqualMappingsWithoutEntryRowsAreDuplicates() {
        // Mappings 3 and 4 have the same inv_invoicetype and no entry rows.
        DynamicObject first = Ops.entity("er_goodcodemapping", 3L);
        first.set("inv_invoicetype", "1");
        DynamicObject second = Ops.entity("er_goodcodemapping", 4L);
        second.set("inv_invoicetype", "1");
        // Both are validated in one call, so the validator sees them as one batch.
        OperationResult result = Ops.validate(new GoodCodeMappingItemUniqueValidator(), "er_goodcodemapping", "save", first, second);
        // The first of the pair, id 3, passes and id 4 is refused, so batch order decides which
        // one is kept.
        assertEquals(Arrays.<Object>asList(3L), result.getSuccessPkIds());
    }
}
