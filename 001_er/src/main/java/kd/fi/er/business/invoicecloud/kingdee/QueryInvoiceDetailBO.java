/*
 * Carries the parameters of one invoice detail query between the caller and the query service:
 * comma-joined serial numbers, the company's tax number, firm name and cost company id, and a
 * bxdKey value. buildQueryInvoiceDetailBO fills the company fields from a cost company's invoice
 * cloud configuration, and QueryInvoiceTask copies them into one instance per slice of serial
 * numbers.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public class QueryInvoiceDetailBO
{
    private static final Log log = LogFactory.getLog(QueryInvoiceDetailBO.class);

    private String serialNo;

    private String taxNo;

    private String companyName;

    private String bxdKey;

    private String costCompany;

    /**
     * Form view reference; toString leaves it out and QueryInvoiceTask does not copy it into its
     * per-slice instances.
     */
    private IFormView view;

    @Override
    public String toString() {
        // This text is what QueryInvoiceTask writes to the log for each slice it queries.
        return "QueryInvoiceDetailBO [serialNo=" + serialNo + ", taxNo=" + taxNo + ", companyName=" + companyName
                + ", bxdKey=" + bxdKey + ", costCompany=" + costCompany;
    }

    public String getSerialNo() {
        return serialNo;
    }

    @SdkDeprecated
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTaxNo() {
        return taxNo;
    }

    @SdkDeprecated
    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    @SdkDeprecated
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    @SdkDeprecated
    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    public String getCostCompany() {
        return costCompany;
    }

    @SdkDeprecated
    public void setCostCompany(String costCompany) {
        this.costCompany = costCompany;
    }

    public IFormView getView() {
        return view;
    }

    @SdkDeprecated
    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * Serial numbers are stored exactly as given. The company-derived fields are filled only when
     * costCompany is present; otherwise they stay null and a log line records the missing company.
     */
    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(DynamicObject costCompany, String serialNosStr) {
        QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();
        queryInvoiceDetailBO.setSerialNo(serialNosStr);
        if (costCompany != null) {
            // The configuration is resolved by the company's primary key through the active
            // pattern. Tax number and firm name come from that configuration, while costCompany
            // keeps the primary key as a string.
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));
            queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
            queryInvoiceDetailBO.setCompanyName(config.getFirmname());
            queryInvoiceDetailBO.setCostCompany(costCompany.getPkValue().toString());
            
        } else {
            log.info("【发票云】costCompany is Null...");
        }
        return queryInvoiceDetailBO;
    }
}
