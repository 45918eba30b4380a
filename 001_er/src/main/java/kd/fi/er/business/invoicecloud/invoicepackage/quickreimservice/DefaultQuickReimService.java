package kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice;

/**
 * 默认的报销流程服务：未配置流程服务时使用，不做额外处理，真正单据需要重写
 */
public class DefaultQuickReimService extends AbstractQuickReimburseService {
}
