package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 获取发票解绑页面地址的请求参数：解绑页面取当前登录组织的发票云配置和当前用户，不需要其他参数
 */
public class InvoiceUnbindUrlReqParam {
}
