package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ExpitemRelInvoiceEditTest {

    /** Re-picking invoices opens the invoice picker with the invoices already chosen on this page. */
    @Test
    public void resetOpensThePickerWithTheChosenInvoices() {
        JSONObject out = ScreenRun.run(ExpitemRelInvoiceEdit.class, "{store:{bd_currency:[{id:1}]}, bill:{entity:'er_expitemrelinvoice',"
                + " controls:{showselectedinvoice:'Label'}, customParams:{showselectedinvoice:'2 invoices', selectedInvoiceIds:'7,8', invoiceCurrency:1},"
                + " parent:{entity:'er_tripreimbursebill'}}, events:[{type:'click', key:'resetinvoiceinfo'}]}");
        assertEquals("2 invoices", ScreenRun.control(out, "showselectedinvoice").getString("text"));
        JSONObject picker = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_tripreiminvoiceinfo", picker.getString("formId"));
        assertEquals("7,8", picker.getJSONObject("customParams").getString("selectedInvoiceIds"));
        assertEquals("er_tripreiminvoiceinfo", picker.getString("closeCallBack"));
    }
}
