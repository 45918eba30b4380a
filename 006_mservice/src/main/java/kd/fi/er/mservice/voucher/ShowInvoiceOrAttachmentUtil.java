/*
 * Builds, for one bill, the result a voucher uses to show the bill's invoices. It collects the
 * distinct non-blank serial numbers from invoiceentry. It looks up the invoice-cloud configuration
 * of the bill's cost company, or of its company when there is none. It then has
 * InvoiceServiceHelper build the form parameter for the invoice list. A bill with no serial
 * numbers, or with no configuration for the company, gets a fail result carrying the reason
 * instead.
 */
package kd.fi.er.mservice.voucher;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.FormShowParameter;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 总账凭证查看单据发票：每张单据一个结果，成功时带打开发票列表的表单参数，失败时带原因。
 */
public class ShowInvoiceOrAttachmentUtil {

    /**
     * Only static helpers, so no instances.
     */
    private ShowInvoiceOrAttachmentUtil() {
    }

    /**
     * The result carries the entity and bill ids so the caller can match each reason to its bill.
     */
    public static InvoiceResult buildFailResult(String entityId, Long billId, String errorMsg) {
        InvoiceResult result = new InvoiceResult();
        result.setSuccess(false);
        result.setEntityId(entityId);
        result.setBillId(billId);
        result.setErrorMsg(errorMsg);
        return result;
    }

    /**
     * 单据发票（发票分录的流水号）的查看参数：按费用承担公司（没有时按公司）取发票云配置，
     * 由发票云的查看发票列表页展示。单据没有发票或公司未启用发票云配置时返回失败结果。
     *
     * @param aws  是否爱无忧发票云（未启用星瀚发票云）
     * @param bill 单据：id、billno、company、costcompany、invoiceentry.serialno
     */
    public static InvoiceResult getShowInvoiceParameter(boolean aws, DynamicObject bill) {
        String entityId = bill.getDynamicObjectType().getName();
        Long billId = bill.getLong("id");
        // LinkedHashSet keeps the first-seen order of serial numbers and drops repeats across
        // invoice rows.
        Set<String> serialNos = new LinkedHashSet<>();
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serialno");
            if (StringUtils.isNotBlank(serialNo)) {
                serialNos.add(serialNo);
            }
        }
        if (serialNos.isEmpty()) {
            return buildFailResult(entityId, billId, ResManager.loadKDString("单据没有发票。", "ErViewInvoicePlugin_2", "fi-er-business"));
        }
        // The cost company is preferred. The company field is read only when the cost company is
        // empty.
        DynamicObject company = bill.getDynamicObject("costcompany") != null ? bill.getDynamicObject("costcompany")
                : bill.getDynamicObject("company");
        // With neither company set, the lookup is skipped and the config stays null, giving the
        // fail result below.
        InvoiceCloudCfgBO config = company == null ? null : KingdeeInvoiceCloudConfig.getConfig((Long) company.getPkValue());
        if (config == null) {
            return buildFailResult(entityId, billId, ResManager.loadKDString("费用承担公司未启用发票云配置。", "ErViewInvoicePlugin_3", "fi-er-business"));
        }
        FormShowParameter parameter = InvoiceServiceHelper.buildOutShowInvoiceParameter(bill, serialNos, config, null);
        InvoiceResult result = new InvoiceResult();
        result.setSuccess(true);
        result.setEntityId(entityId);
        result.setBillId(billId);
        result.setFormShowParameter(parameter);
        return result;
    }
}
