package kd.fi.er.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

    private static JSONArray importExcel(String operationMeta) {
        ServiceFactory.register(MetadataService.class, (entity, op) ->
                "er_invoiceinforptbill".equals(entity) && "importdata".equals(op) ? operationMeta : null);
        JSONObject in = JSON.parseObject("{'kind':'report','events':[{'type':'itemClick','key':'toolbarap','item':'importexcel'}]}");
        JSONObject out = Runner.run(ErInvoiceInfoReportPlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONObject("view").getJSONArray("openedForms");
    }

    @Test
    public void importOpensTheImportFormWithTheOperationsParameters() {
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
        assertEquals(0, importExcel(null).size());
    }
}
