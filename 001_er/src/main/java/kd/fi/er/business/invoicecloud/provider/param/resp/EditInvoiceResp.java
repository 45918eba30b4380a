package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 编辑发票响应：编辑为异步任务，返回时不带编辑结果
 */
public class EditInvoiceResp {
}
