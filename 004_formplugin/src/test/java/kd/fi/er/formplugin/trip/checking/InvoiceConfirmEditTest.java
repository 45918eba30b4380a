package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class InvoiceConfirmEditTest {

    /** Each statement passed in becomes a row with the settlement company's invoice title and the supplier's company code. */
    @Test
    public void statementRowsGetInvoiceTitleAndCompanyCode() {
        JSONObject out = ScreenRun.run(InvoiceConfirmEdit.class, "{user:{id:2}, store:{bos_user:[{id:2,name:'Ann'}],"
                + " er_biz_info:[{id:5,number:'XIECHENG',orationid:'CC1'}], bos_org:[{id:1,ffirmname:'ACME',uniformsocialcreditcode:'91X'}],"
                + " bd_currency:[{id:1,number:'CNY'}]}, bill:{entity:'er_invoiceconfirm', customParams:{server:'XIECHENG',"
                + " checkingBills:[{billnum:'B1',settlemain:1,currency:1,settlementamount:12.5,operationtype:'2'}]}}}");
        JSONObject row = ScreenRun.model(out).getJSONArray("entryentity").getJSONObject(0);
        assertEquals("B1", row.getString("billnum"));
        assertEquals("ACME", row.getString("invoicetitle"));
        assertEquals("91X", row.getString("taxpayeridentifynum"));
        assertEquals("CC1", row.getString("companycode"));
        assertEquals(1L, row.getJSONObject("entrycurrency").getLongValue("id"));
        assertEquals("Ann", row.getString("contact"));
    }
}
