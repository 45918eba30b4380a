package kd.fi.er.validator.invoicecloud.billingpool;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class BillingPoolSubmitValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject billing(long id, String total) {
        DynamicObject bill = Ops.entity("er_billingpool", id);
        bill.set("billno", "BP-" + id);
        bill.set("totalamount", new BigDecimal(total));
        return bill;
    }

    /** A billing needs detail rows or an amount, and an invoice billing needs the invoice number and date of its type. */
    @Test
    public void billingsCarryAmountsAndTheInvoiceFieldsTheirTypeNeeds() {
        DynamicObject invoiceBilling = billing(2L, "80");
        invoiceBilling.set("billpooltype", Ops.stored("er_billpooltype", 1L, "isinvoice", true));
        invoiceBilling.set("invoicetype", Ops.stored("er_invoicetype", 1L, "number", "01", "name", "增值税专用发票"));
        invoiceBilling.set("invoiceno", "-");
        OperationResult result = Ops.validate(new BillingPoolSubmitValidator(), "er_billingpool", "submit",
                billing(3L, "100"), billing(1L, "0"), invoiceBilling);
        assertEquals(Arrays.asList("请至少填写一行账单明细。", "账单（BP-2）的发票类型为增值税专用发票，“发票号码”必填。",
                "账单（BP-2）发票类型为增值税专用发票，“发票/账单日期”必填。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(3L), result.getSuccessPkIds());
    }
}
