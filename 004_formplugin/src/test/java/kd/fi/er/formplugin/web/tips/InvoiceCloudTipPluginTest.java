package kd.fi.er.formplugin.web.tips;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.stub.runner.Runner;

public class InvoiceCloudTipPluginTest {

    @Before
    public void reset() {
        EntityMetadataCache.clear();
        Runner.reset();
    }

    /** When the invoice cloud flagged a failure during save, the user gets the invoice cloud error notification. */
    @Test
    public void flaggedSaveShowsTheInvoiceCloudError() {
        BillView view = new BillView(new BillShowParameter(), new BillModel("er_dailyreimbursebill"));
        view.addPlugin(new InvoiceCloudTipPlugin());
        view.open(false);
        ThreadCache.put("invoiceCloudCustomTip", "1");
        view.invokeOperation("save");
        Map<String, Object> shown = view.getShown().get(view.getShown().size() - 1);
        assertTrue(String.valueOf(shown.get("text")).startsWith("发票云返回异常，请重试或联系管理员。"));
    }
}
