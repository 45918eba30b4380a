package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.NewTripData;
import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForDailyReimPCPluginTest {

    /**
     * A new daily reimbursement of a company with invoice cloud enabled and invoices not matched automatically marks the
     * cloud enabled and opens its invoice rows' container.
     */
    @Test
    public void newBillOfAnInvoiceCloudCompanyOpensItsInvoiceRows() {
        JSONObject out = NewTripData.run(ImportInvoiceForDailyReimPCPlugin.class, "er_bd_kdinvoicecloudcfg:[{id:11,"
                + " org:{'@ref':'bos_org',id:200}, enable:true, firmname:'North', taxregnum:'91TEST', clientid:'cid', clientsecret:'sec'}]",
                "bill:{entity:'er_dailyreimbursebill', values:{id:0}, controls:{attachmentpanel:'AttachmentPanel'}},"
                + " plugins:['kd.fi.er.formplugin.daily.web.ErExpenseBaseEdit']");
        assertEquals(true, ScreenRun.model(out).getBoolean("isenableinvoice"));
        assertFalse(ScreenRun.control(out, "invoice_entry_container").getBooleanValue("collapse"));
    }
}
