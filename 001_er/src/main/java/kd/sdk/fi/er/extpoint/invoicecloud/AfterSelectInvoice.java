package kd.sdk.fi.er.extpoint.invoicecloud;

import kd.bos.form.IFormView;

/**
 * 扩展点：选择发票后，接收发票云返回的发票详情原始json，并在发票导入完成时处理。
 * 扩展标识 FI_ER_INVOICE_AFTERSELECTINVOICE。
 */
public interface AfterSelectInvoice {

    /**
     * @param jsonFromInvoiceCloud 发票云返回的发票详情json（errcode、description、data）
     */
    void cacheJsonFromInvoiceCloud(String jsonFromInvoiceCloud);

    /**
     * 发票导入单据完成后调用，可按缓存的发票详情处理单据
     *
     * @param view 导入发票的单据界面
     */
    void finish(IFormView view);
}
