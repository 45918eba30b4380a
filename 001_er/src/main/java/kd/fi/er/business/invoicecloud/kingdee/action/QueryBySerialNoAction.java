/*
 * Queries invoice details by serial number. The constructor takes only the serial number, and
 * optional setters fill in the tax number, company name, bill key and the organization whose
 * configuration supplies the token. doTokenAction packs the four values into a JSON body, gets a
 * token for the resolved organization and posts the body to the query URL. A setter affects the
 * request only if it is called before doTokenAction runs.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

/**
 * 根据发票流水号查询发票详情，响应为发票详情json（errcode、description、data）
 */
public class QueryBySerialNoAction extends AbstractAction {

    /**
     * 发票流水号，多个之间以半角逗号隔开
     */
    private String serialNo;
    /**
     * 企业税号
     */
    private String taxNo;
    /**
     * 企业名称
     */
    private String companyName;
    /**
     * 单据标识
     */
    private String bxdKey;
    /**
     * 发票云配置所属组织，未设置时按企业税号取配置的组织
     */
    private Long invoiceOrgId;

    public QueryBySerialNoAction(String serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        // Fields that were never set are still put into the JSON object as null. fastjson's
        // toJSONString leaves null values out by default, so those keys do not appear in the
        // posted body.
        JSONObject query = new JSONObject();
        query.put("serialNo", serialNo);
        query.put("taxNo", taxNo);
        query.put("companyName", companyName);
        query.put("bxdKey", bxdKey);
        String url = AllInvoiceUrl.queryInvoice(getToken(getInvoiceOrgId(), refreshToken));
        return buildResult(doPost(url, query.toJSONString()));
    }

    /**
     * Resolves the organization lazily. A value from setInvoiceOrgId wins; otherwise the
     * configuration looked up by taxNo supplies the value, and it is cached in the field so later
     * calls skip the lookup.
     */
    private long getInvoiceOrgId() {
        if (invoiceOrgId == null) {
            invoiceOrgId = KingdeeInvoiceCloudConfig.getConfig(taxNo).getInvoiceOrgId();
        }
        return invoiceOrgId;
    }

    @Override
    public String desc() {
        return String.format(ResManager.loadKDString("发票云：根据流水号查询发票%s。", "QueryBySerialNoAction_0", "fi-er-business", new Object[0]), serialNo);
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    /**
     * Passing null here brings back the tax-number lookup on the next getInvoiceOrgId call.
     */
    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }
}
