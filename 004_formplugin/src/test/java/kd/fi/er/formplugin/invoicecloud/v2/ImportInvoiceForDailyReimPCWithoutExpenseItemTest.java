package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ImportInvoiceForDailyReimPCWithoutExpenseItemTest {

    /** Mapping by invoice number maps the unmapped row and keeps the link of a row already mapped to the second of two invoices of one number. */
    @Test
    public void mapByNumberKeepsAnExistingLink() {
        JSONObject out = ScreenRun.run(ImportInvoiceForDailyReimPCWithoutExpenseItem.class, "{user:{id:21,name:'Li'}, store:{er_dailyreimbursebill:[{id:100,billstatus:'A',"
                + " expenseentryentity:[{id:201,invoiceno_entry:'N1'}, {id:202,invoiceno_entry:'N2'}],"
                + " invoiceentry:[{id:301,invoiceno:'N1',invoicecode:'C1'}, {id:302,invoiceno:'N1',invoicecode:'C2'}, {id:303,invoiceno:'N2',invoicecode:'C3'}],"
                + " invoiceandexpense:[{id:401,expenseentryid:201,invoiceentryid:302}]}]},"
                + " bill:{entity:'er_dailyreimbursebill', id:100, controls:{attachmentpanel:'AttachmentPanel'}},"
                + " events:[{type:'itemClick', key:'advcontoolbarap22', item:'mapinvoicebyinvoiceno'}]}");
        JSONArray links = ScreenRun.model(out).getJSONArray("invoiceandexpense");
        assertEquals(links.toJSONString(), 2, links.size());
        assertEquals(302L, links.getJSONObject(0).getLongValue("invoiceentryid"));
        assertEquals(303L, links.getJSONObject(1).getLongValue("invoiceentryid"));
    }

    /** Numbers entered with a space after the comma are matched like the invoices' numbers: the row maps to both invoices and shows their codes. */
    @Test
    public void mapByNumbersWithASpaceAfterTheComma() {
        JSONObject out = ScreenRun.run(ImportInvoiceForDailyReimPCWithoutExpenseItem.class, "{user:{id:21,name:'Li'}, store:{er_dailyreimbursebill:[{id:100,billstatus:'A',"
                + " expenseentryentity:[{id:201,invoiceno_entry:'N1, N2'}],"
                + " invoiceentry:[{id:301,invoiceno:'N1',invoicecode:'C1'}, {id:302,invoiceno:'N2',invoicecode:'C2'}]}]},"
                + " bill:{entity:'er_dailyreimbursebill', id:100, controls:{attachmentpanel:'AttachmentPanel'}},"
                + " events:[{type:'itemClick', key:'advcontoolbarap22', item:'mapinvoicebyinvoiceno'}]}");
        JSONArray links = ScreenRun.model(out).getJSONArray("invoiceandexpense");
        assertEquals(links.toJSONString(), 2, links.size());
        assertEquals(302L, links.getJSONObject(1).getLongValue("invoiceentryid"));
        assertEquals("C1,C2", ScreenRun.model(out).getJSONArray("expenseentryentity").getJSONObject(0).getString("invoicelink"));
    }
}
