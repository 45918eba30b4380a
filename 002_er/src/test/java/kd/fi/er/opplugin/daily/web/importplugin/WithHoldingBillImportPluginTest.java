package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class WithHoldingBillImportPluginTest {

    /**
     * Two withholding bills imported: the first is saved with its amounts worked out; the second, whose supplier is
     * unknown, is logged at its row naming the counterpart type by its combo item.
     */
    @Test
    public void aBillWithAnUnknownSupplierIsLoggedAndTheOtherSaved() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("WithHoldingBillImportPlugin.json"), JSONObject.class);
        JSONObject out = Runner.run(WithHoldingBillImportPlugin.class.getName(), in);

        assertEquals("[{\"kind\":\"log\",\"row\":6,\"message\":\"编码为“SUP999”的“供应商”不存在或不可用。\"},{\"kind\":\"fail\",\"row\":null,\"message\":null}]",
                JSON.toJSONString(out.getJSONArray("importLog"), com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_withholdingbill").getJSONArray("added").getJSONObject(0);
        assertEquals("12月物业费预提", saved.getString("description"));
        assertEquals(8000, saved.getIntValue("approveamount"));
        assertEquals(8000, saved.getJSONArray("expenseentryentity").getJSONObject(0).getIntValue("currexpenseamount"));
        assertEquals(saved.getString("id"), out.getJSONObject("returned").getJSONArray("data").getString(0));
    }

    /** The department's accounting org is found while the company has never set the cost company edit parameter: the bill is still saved. */
    @Test
    public void aBillIsSavedWhileTheCostCompanyEditParameterIsUnset() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("WithHoldingBillImportPlugin.json"), JSONObject.class);
        in.getJSONObject("store").put("bos_org_viewschema", JSON.parseArray("[{id:10,number:'10',treetype:'10',isdefault:true}]"));
        in.getJSONObject("store").put("bos_org_structure", JSON.parseArray("[{id:1,org:{'@ref':'bos_org',id:10},view:{'@ref':'bos_org_viewschema',id:10},isbizunit:true}]"));
        JSONObject out = Runner.run(WithHoldingBillImportPlugin.class.getName(), in);

        assertEquals(out.toJSONString(), "YT-IMP-1", out.getJSONObject("storeChanges").getJSONObject("er_withholdingbill").getJSONArray("added").getJSONObject(0).getString("billno"));
    }

    /** A business date of 30 February is refused as a wrong format, and the bill is not saved. */
    @Test
    public void aBusinessDateThatDoesNotExistIsRefused() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("WithHoldingBillImportPlugin.json"), JSONObject.class);
        in.getJSONObject("import").getJSONArray("rows").getJSONObject(0).getJSONObject("data").put("fiperiod", "2026-02-30");
        JSONObject out = Runner.run(WithHoldingBillImportPlugin.class.getName(), in);

        assertEquals(out.toJSONString(), "“业务日期”格式错误。", out.getJSONArray("importLog").getJSONObject(0).getString("message"));
        assertEquals(3, out.getJSONArray("importLog").getJSONObject(0).getIntValue("row"));
    }
}
