package kd.fi.er.formplugin.invoicecloud.v2.service;

import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;

/**
 * 导入发票插件处理发票来源页面返回结果的服务：不同来源（发票云、发票池、外部参照）的返回报文不同
 */
public interface InvoiceFormPluginService {

    /**
     * 电脑端选择发票后导入
     */
    void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    /**
     * 移动端选择发票后导入
     */
    void afterImportInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    /**
     * 电脑端编辑发票后更新单据上的发票
     */
    void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);

    /**
     * 电脑端删除附件后刷新单据附件
     */
    void afterDeleteAttachmentPC(AbstractImportInvoicePlugin plugin, InvoiceEvent event);
}
