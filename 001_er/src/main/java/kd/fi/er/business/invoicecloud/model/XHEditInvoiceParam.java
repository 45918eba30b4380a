package kd.fi.er.business.invoicecloud.model;

import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;

/**
 * XH编辑发票参数（海外发票），字段与编辑发票请求参数相同
 */
public class XHEditInvoiceParam extends EditInvoiceReqParam {
}
