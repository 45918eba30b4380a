package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class InvoiceConfirmEditTest {

    /**
     * Each statement passed in becomes a row with its settlement company's invoice title, the supplier's company code
     * and the current user as contact, with phone and email.
     */
    @Test
    public void statementRowsGetInvoiceTitleAndCompanyCode() {
        JSONObject out = ScreenRun.run(InvoiceConfirmEdit.class, "{user:{id:2}, store:{bos_user:[{id:2,name:'Ann',phone:'13700000002',"
                + " email:'ann@example.com'}], er_biz_info:[{id:5,number:'XIECHENG',orationid:'CC1'}],"
                + " bos_org:[{id:1,ffirmname:'ACME',uniformsocialcreditcode:'91X'},{id:3,ffirmname:'Beta',uniformsocialcreditcode:'91Y'}],"
                + " bd_currency:[{id:1,number:'CNY'}]}, bill:{entity:'er_invoiceconfirm', customParams:{server:'XIECHENG',"
                + " checkingBills:[{billnum:'B1',settlemain:1,currency:1,settlementamount:12.5,operationtype:'2'},"
                + " {billnum:'B2',settlemain:3,currency:1,settlementamount:8,operationtype:'3'}]}}}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("entryentity");
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            JSONObject row = rows.getJSONObject(i);
            assertEquals(i == 0 ? "B1" : "B2", row.getString("billnum"));
            assertEquals(i == 0 ? "ACME" : "Beta", row.getString("invoicetitle"));
            assertEquals(i == 0 ? "91X" : "91Y", row.getString("taxpayeridentifynum"));
            assertEquals("CC1", row.getString("companycode"));
            assertEquals(1L, row.getJSONObject("entrycurrency").getLongValue("id"));
            assertEquals("Ann", row.getString("contact"));
            assertEquals("13700000002", row.getString("phone"));
            assertEquals("ann@example.com", row.getString("email"));
        }
    }
}
