/*
 * Drives the invoice info report plug-in through the stub runner, using JSON that describes stored
 * bills, query filters and clicks. It then checks the forms opened, rows listed and tips shown.
 * The import tests register a metadata service stub that tearDown clears after every test, so no
 * registration leaks into the next one. The other tests first run a query event through the
 * invoice info query plug-in and then act on the resulting rows.
 */
package kd.fi.er.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.stub.runner.Runner;

public class ErInvoiceInfoReportPluginTest {

    @After
    public void tearDown() {
        ServiceFactory.clear();
    }

    /**
     * The stub answers only the import operation of er_invoiceinforptbill, and every other lookup
     * gets null. The helper then clicks the import toolbar item and returns the forms that opened.
     */
    private static JSONArray importExcel(String operationMeta) {
        ServiceFactory.register(MetadataService.class, (entity, op) ->
                "er_invoiceinforptbill".equals(entity) && "importdata".equals(op) ? operationMeta : null);
        JSONObject in = JSON.parseObject("{'kind':'report','events':[{'type':'itemClick','key':'toolbarap','item':'importexcel'}]}");
        JSONObject out = Runner.run(ErInvoiceInfoReportPlugin.class.getName(), in);
        // The whole output is the failure message, so any reported error is visible when this
        // fails.
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONObject("view").getJSONArray("openedForms");
    }

    @Test
    public void importOpensTheImportFormWithTheOperationsParameters() {
        // The operation's templateId should reach the import start form, together with the report
        // bill id and an importexcel close callback.
        JSONArray forms = importExcel("{\"parameter\":{\"templateId\":\"T1\"}}");
        assertEquals(1, forms.size());
        JSONObject form = forms.getJSONObject(0);
        assertEquals("bos_importstart", form.getString("formId"));
        assertEquals("T1", form.getJSONObject("customParams").getString("templateId"));
        assertEquals("er_invoiceinforptbill", form.getJSONObject("customParams").getString("BillFormId"));
        assertEquals("importexcel", form.getString("closeCallBack"));
    }

    @Test
    public void withoutAnImportOperationNothingOpens() {
        // With no operation metadata, the click opens nothing.
        assertEquals(0, importExcel(null).size());
    }

    /** The bill number of a report row opens that bill, found by number within the row's company. */
    @Test
    public void billNumberOpensTheRowsBill() {
        // Fields shared by both bills, so the bills differ only in id and company.
        String bill = "'billstatus':'E','bizdate':'2024-01-02','applier':{'@ref':'bos_user','id':1},'currency':{'@ref':'bd_currency','id':1},"
                + "'invoiceentry':[{'invoiceno':'N1','invoicecode':'C1','totalamount':10.0,'invoicetype':'1','invoicefrom':'2'}]";
        // Both bills carry the number D1, one in company 100 and one in company 200; the filter
        // keeps company 200's bill.
        JSONObject in = JSON.parseObject("{'kind':'report','user':{'id':1,'name':'Zhang'},'store':{'bos_org':[{'id':100},{'id':200}],"
                + "'bos_user':[{'id':1}],'bd_currency':[{'id':1}],'er_dailyreimbursebill':["
                + "{'id':1,'billno':'D1','company':{'@ref':'bos_org','id':100},'costcompany':{'@ref':'bos_org','id':100}," + bill + "},"
                + "{'id':2,'billno':'D1','company':{'@ref':'bos_org','id':200},'costcompany':{'@ref':'bos_org','id':200}," + bill + "}]},"
                + "'events':[{'type':'query','queryPlugin':'kd.fi.er.report.query.ErInvoiceInfoReportQuery','filter':["
                + "{'propName':'custombilltype','value':'er_dailyreimbursebill'},{'propName':'customcostcompany.id','value':200,'compareType':'='}]},"
                + "{'type':'hyperLinkClick','key':'reportlistap','field':'billno','row':0}]}");
        JSONObject out = Runner.run(ErInvoiceInfoReportPlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONArray forms = out.getJSONObject("view").getJSONArray("openedForms");
        assertEquals(out.toJSONString(), 1, forms.size());
        // Opening id 2 rather than 1 shows that the number is looked up within the row's company,
        // not across companies.
        assertEquals(2, forms.getJSONObject(0).getIntValue("pkId"));
    }

    /** A listed invoice whose bill has no voucher answers its voucher link with the tip instead of opening one. */
    @Test
    public void aRowWithoutAVoucherShowsTheTip() {
        // Invoice template that takes the number and the amount.
        String invoice = "{invoiceno:'%s', invoicecode:'C1', invoicedate:'2024-01-01', totalamount:%d, invoicetype:'1',"
                + " invoicecurrency:{'@ref':'bd_currency',id:1}, invoicefrom:'2'}";
        // One bill with invoices of 106 and 53; the smallAmountOfData setting is switched on in
        // the store.
        JSONObject out = Runner.run(ErInvoiceInfoReportPlugin.class.getName(), JSON.parseObject("{kind:'report', store:{bos_org:[{id:100}],"
                + " bd_currency:[{id:1}],"
                + " er_dailyreimbursebill:[{id:1, billno:'D1', billstatus:'E', bizdate:'2024-01-02', costcompany:{'@ref':'bos_org',id:100},"
                + " company:{'@ref':'bos_org',id:100}, currency:{'@ref':'bd_currency',id:1}, invoiceentry:[" + String.format(invoice, "N1", 106)
                + "," + String.format(invoice, "N2", 53) + "]}], er_stdconfig:[{id:1, key:'invoicequery.report.smallAmountOfData', value:'true'}]},"
                + " events:[{type:'query', queryPlugin:'kd.fi.er.report.query.ErInvoiceInfoReportQuery', filter:[{propName:'custombilltype',"
                + " value:'er_dailyreimbursebill'}, {propName:'customcostcompany.id', value:100, compareType:'='}]},"
                + " {type:'hyperLinkClick', key:'reportlistap', field:'vouchercode', row:0}]}"));
        assertNull(out.toJSONString(), out.get("error"));
        // the two invoices and their total
        assertEquals(3, out.getJSONArray("reportRows").size());
        // Clicking the voucher link of the first row must show the tip notification with exactly
        // this text.
        assertTrue(out.getJSONObject("view").getJSONArray("shown").toJSONString(),
                out.getJSONObject("view").getJSONArray("shown").toJSONString().contains("{\"kind\":\"tipNotification\",\"text\":\"EAS中的凭证暂不支持查看。\"}"));
    }
    /** The grid shows each invoice's type by its caption, filled by packageData from the enabled invoice types. */
    @Test
    public void eachRowShowsItsInvoiceTypesCaption() {
        // Invoice template that takes the number and its type code.
        String invoice = "{invoiceno:'%s', invoicecode:'C1', invoicedate:'2024-01-01', totalamount:10, invoicetype:'%s', invoicefrom:'2'}";
        // Types 1 and 4 are enabled; type 2 exists but is disabled.
        JSONObject out = Runner.run(ErInvoiceInfoReportPlugin.class.getName(), JSON.parseObject("{kind:'report',"
                + " bill:{entity:'er_invoiceinfo_query'}, store:{bos_org:[{id:100}], er_invoicetype:[{id:1, number:'1', name:'电子普票', enable:'1'},"
                + " {id:2, number:'4', name:'专票', enable:'1'}, {id:3, number:'2', name:'停用', enable:'0'}],"
                + " er_dailyreimbursebill:[{id:1, billno:'D1', billstatus:'E', bizdate:'2024-01-02', costcompany:{'@ref':'bos_org',id:100},"
                + " company:{'@ref':'bos_org',id:100}, invoiceentry:[" + String.format(invoice, "N1", "1") + ","
                + String.format(invoice, "N2", "4") + "," + String.format(invoice, "N3", "2") + "]}],"
                + " er_stdconfig:[{id:1, key:'invoicequery.report.smallAmountOfData', value:'true'}]},"
                + " events:[{type:'query', queryPlugin:'kd.fi.er.report.query.ErInvoiceInfoReportQuery', filter:[{propName:'custombilltype',"
                + " value:'er_dailyreimbursebill'}, {propName:'customcostcompany.id', value:100, compareType:'='}]}]}"));
        assertNull(out.toJSONString(), out.get("error"));
        // Maps each listed invoice number to the caption the grid shows for it.
        java.util.Map<String, String> shown = new java.util.HashMap<>();
        for (Object r : out.getJSONArray("reportRows")) {
            shown.put(((JSONObject) r).getString("invoiceno"), ((JSONObject) r).getString("invoicetype"));
        }
        // Type code 1 is replaced by the enabled type's name.
        assertEquals(out.getJSONArray("reportRows").toJSONString(), "电子普票", shown.get("N1"));
        assertEquals("专票", shown.get("N2"));
        // a type not enabled keeps its value
        assertEquals("2", shown.get("N3"));
    }
}
