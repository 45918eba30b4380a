/*
 * Checks that TripReimSubmitCheckInvoiceValidator asks for an invoice on manually entered trip
 * details when the invoce-is-must parameter is on for org 10. Each bill has an empty first trip
 * and a second trip with a zero-amount detail before the 300 detail. As a result, the one expected
 * message, trip 2 row 2, shows that trips and rows are counted from 1 over all of them, and that
 * the empty trip and the zero row raise nothing.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

/** The invoice-cloud trip validator (kd.fi.er.validator.invoicecloud.checkInvoice.TripReimSubmitCheckInvoiceValidator). */
public class TripReimSubmitCheckInvoiceValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        // Parameters are cleared together with Ops, since the test saves "invoceismust" through
        // ErCommonUtils.
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject reimbursement(long id, String invoiceNo) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", 10L));
        bill.set("costcompany", Ops.stored("bos_org", 10L));
        // This empty first trip shifts the reported trip number to 2.
        bill.getDynamicObjectCollection("tripentry").addNew();
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        // A detail of amount zero with no expense item or invoice is not reported, yet it still
        // counts, which makes the checked detail row 2.
        trip.getDynamicObjectCollection("entryentity").addNew().set("orientryamount", BigDecimal.ZERO);
        DynamicObject row = trip.getDynamicObjectCollection("entryentity").addNew();
        row.set("orientryamount", new BigDecimal("300"));
        // Expense item 3 is stored with noinvoice false, and its row has itemfrom "0".
        row.set("expenseitem", Ops.stored("er_expenseitemedit", 3L, "noinvoice", false));
        row.set("itemfrom", "0");
        // Bill 1 passes null here and is refused, while bill 2 passes "FP-2" and succeeds.
        row.set("invoiceno_entry", invoiceNo);
        return bill;
    }

    /** Where invoices are a must, a manually entered trip detail needs an invoice number. */
    @Test
    public void aManualTripDetailNeedsAnInvoice() {
        // The parameter is keyed by org 10, the bill's company and costcompany.
        ErCommonUtils.saveEMParameter(10L, "invoceismust", "1");
        OperationResult result = Ops.validate(new TripReimSubmitCheckInvoiceValidator(), "er_tripreimbursebill", "submit",
                reimbursement(1L, null), reimbursement(2L, "FP-2"));
        // There is a single message for bill 1, naming trip 2 and its detail row 2.
        assertEquals(Arrays.asList("第2条行程，第2行差旅明细需要导入发票或关联发票。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
