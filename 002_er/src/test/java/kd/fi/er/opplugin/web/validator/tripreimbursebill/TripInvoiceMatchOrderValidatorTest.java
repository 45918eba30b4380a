/*
 * Runs the invoice-to-order validator on two reimbursement bills submitted together, with the
 * invoicematchorder parameter set for their company. Bill 1's plane invoice matches a stored used
 * plane order by passenger, flight and day, so it gets one message naming the invoice and the
 * order. Bill 2's flight matches nothing, so only bill 2 passes.
 */
package kd.fi.er.opplugin.web.validator.tripreimbursebill;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.runner.OperationRegistry;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class TripInvoiceMatchOrderValidatorTest {

    /**
     * Clears the store, the operation registry, entity types, the thread cache and the system
     * parameters, so the parameter saved by one test does not carry into the next.
     */
    @Before
    public void setUp() {
        MemoryStore.clear();
        OperationRegistry.clear();
        EntityMetadataCache.clear();
        ThreadCache.clear();
        SystemParamServiceHelper.clear();
    }

    /** A plane invoice matching a used plane order (traveler, flight, day) stops its bill; the other bill passes. */
    @Test
    public void anInvoiceOfAStoredPlaneOrderIsRefused() throws ParseException {
        // Saves the parameter with value "2" for org 10, the company that both bills use.
        ErCommonUtils.saveEMParameter(10L, "invoicematchorder", "2");
        DynamicObject company = Ops.stored("bos_org", 10L);
        // The stored order has status USED, order number PO-1 and takeoff at 10:30 on 1 May, on
        // the same flight and passenger as bill 1's invoice.
        Ops.stored("er_planebill", 500L, "travelername", "张三", "flightno", "CA1234", "ordernum", "PO-1",
                "ticketstatus", "USED", "takeofftime", date("2024-05-01 10:30"));
        // Both bills share the company and the passenger and differ only in invoice number and
        // flight, so CA9999 finds no order.
        OperationResult result = Ops.validate(new TripInvoiceMatchOrderValidator(), "er_tripreimbursebill", "submit",
                bill(1L, company, "INV-1", "CA1234"), bill(2L, company, "INV-2", "CA9999"));
        assertEquals(Collections.singletonList("请不要上传发票号码为INV-1的发票，该发票为PO-1商旅订单对应发票，请直接交给对应财务人员。"),
                Ops.messages(result));
        // successPkIds holds only bill 2, so a refused bill is left out of the passed ids.
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }

    private static DynamicObject bill(long id, DynamicObject company, String invoiceNo, String flightNo)
            throws ParseException {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("company", company);
        DynamicObject invoice = bill.getDynamicObjectCollection("invoiceentry").addNew();
        invoice.set("invoicetype", "10");
        invoice.set("invoiceno", invoiceNo);
        invoice.set("passengername", "张三");
        invoice.set("flighttrainnums", flightNo);
        // The carrier date is midnight of the day of the 10:30 takeoff, so the invoice matches on
        // the day and not on the exact time.
        invoice.set("carrierdate", date("2024-05-01 00:00"));
        return bill;
    }

    private static java.util.Date date(String text) throws ParseException {
        // Both dates are parsed the same way in the JVM's default time zone, so they fall on the
        // same day.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
    }
}
