package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForReimMobInOneExpenseItemTest {

    /** Without an invoice cloud for the cost company the pick button is hidden; a new invoice row opens the invoice area. */
    @Test
    public void pickButtonHiddenAndNewInvoiceRowOpensTheArea() {
        JSONObject out = ScreenRun.run(ImportInvoiceForReimMobInOneExpenseItem.class, "{store:{bos_org:[{id:1}]}, bill:{entity:'er_dailyreimbursebill',"
                + " controls:{invoice_entry_container:'AdvContainer', attachmentpanel:'AttachmentPanel'}, values:{id:9, automapinvoice:true,"
                + " costcompany:{'@ref':'bos_org',id:1}, company:{'@ref':'bos_org',id:1}, invoiceentry:[]}},"
                + " events:[{type:'createNewEntryRow', entry:'invoiceentry'}]}");
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).getBoolean("selectinvoiceallinone"));
        assertEquals(Boolean.FALSE, ScreenRun.control(out, "invoice_entry_container").getBoolean("collapse"));
    }
}
