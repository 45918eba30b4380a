/*
 * Carries the data for deleting a voucher: its id and number, the serial numbers on its detail
 * lines, and a source code. It also holds expense ids, the invoice organisation id and the entity
 * name, which fastjson leaves out of serialized output.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * The three fields marked JSONField(serialize = false) are skipped when fastjson writes this
 * object, but they keep their values for Java callers.
 */
@SdkDeprecated
public class DeleteVoucherRequestParam {

    /**
     * 凭证id
     */
	private String vouchId;

	/**
	 * 凭证号
	 */
	private String voucherNo;

    /**
     * 电子税务局凭证唯一标识,在明细行
     */
    private List<String> serialNoArray;

	/**
     * 凭证来源
	 */
	private String resource = "4";

	/**
	 * 报销单体id集合
	 */
	@JSONField(serialize = false)
	private List<String> expenseIdArray;

    /**
     * 发票主组织id
     */
    @JSONField(serialize = false)
	private Long invoiceOrgId;

    /**
     * 发票实体
     */
    @JSONField(serialize = false)
	private String entityName;

    public String getVouchId() {
        return vouchId;
    }

    public void setVouchId(String vouchId) {
        this.vouchId = vouchId;
    }

    /**
     * resource starts as the string 4 unless setResource replaces it, so a newly built request
     * already carries a source value.
     */
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    public void setExpenseIdArray(List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    /**
     * The list is stored and returned by reference; no copy is made in either direction.
     */
    public List<String> getSerialNoArray() {
        return serialNoArray;
    }

    public void setSerialNoArray(List<String> serialNoArray) {
        this.serialNoArray = serialNoArray;
    }

    public String getVoucherNo() {
		return voucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}
}
