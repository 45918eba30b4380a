/*
 * Carries the organization whose invoice cloud configuration applies when importing from the
 * invoice package; the Long is boxed, so null means not set.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 从发票夹导入发票的请求参数（移动端）
 */
public class ImportInvoiceFromInvoicePackageParam {

    /**
     * 发票云配置所属组织（费用承担公司）
     */
    private Long orgInvoiceId;

    public Long getOrgInvoiceId() {
        return orgInvoiceId;
    }

    public void setOrgInvoiceId(Long orgInvoiceId) {
        this.orgInvoiceId = orgInvoiceId;
    }
}
