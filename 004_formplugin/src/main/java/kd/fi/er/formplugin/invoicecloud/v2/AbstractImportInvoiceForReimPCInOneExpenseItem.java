package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

/**
 * 整合单条费用明细，合并发票
 *
 */
public abstract class AbstractImportInvoiceForReimPCInOneExpenseItem extends AbstractImportInvoiceForReimInOneExpenseItem implements InvoicePcClientInterface {
}
