/*
 * Tests NoApprovalPlugin: sending back a checking pay bill whose company has no invoice cloud set
 * up succeeds.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class NoApprovalPluginTest {

    @Before
    public void setUp() {
        Ops.reset();
        // An invoice cloud provider is enabled, so the pass depends on the bill's company having
        // no cloud set up.
        Ops.stored("er_invoicecloudprovider", 1L, "enable", true);
    }

    /** Without invoice cloud for the bill's company, sending the bill back leaves the invoices alone. */
    @Test
    public void billsOfACompanyWithoutInvoiceCloudGoThrough() {
        DynamicObject bill = Ops.entity("er_checkingpaybill", 1L);
        bill.set("billno", "CP1");
        bill.set("company", Ops.stored("bos_org", 10L, "name", "公司A"));
        // The operation key is "noapproval", but its type is "donothing".
        OperationResult result = Ops.operate(NoApprovalPlugin.class, "er_checkingpaybill", "noapproval", "donothing", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
    }
}
