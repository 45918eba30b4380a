/*
 * Parameters for building an invoice-import iframe URL: the taxpayer number, the bill id, the
 * organisation bearing the invoice, the invoice entity, the invoice serial number and an operation
 * mode.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import kd.sdk.annotation.SdkDeprecated;

public class ImportInvoiceIframeUrlReqParam {

	/**
	 *  纳税企业税号
	 */
	private String taxRegNum;

	/**
	 *  单据Id
	 */
	private String billId;

	/**
	 * 发票承担主体组织Id
	 */
	private Long invoiceCompanyId;

	/**
	 *  发票实体
	 */
	private String entityName;

	/**
	 *  发票唯一编码
	 */
	private String serialNo;

	/**
	 * 操作模式
	 */
	private String optMode;

	public String getTaxRegNum() {
		return taxRegNum;
	}

	@SdkDeprecated
	public void setTaxRegNum(String taxRegNum) {
		this.taxRegNum = taxRegNum;
	}

	/**
	 * Unlike the other request types, several getters here also carry SdkDeprecated; getTaxRegNum,
	 * getSerialNo and both optMode accessors do not.
	 */
	@SdkDeprecated
	public String getBillId() {
		return billId;
	}

	@SdkDeprecated
	public void setBillId(String billId) {
		this.billId = billId;
	}

	@SdkDeprecated
	public Long getInvoiceCompanyId() {
		return invoiceCompanyId;
	}

	@SdkDeprecated
	public void setInvoiceCompanyId(Long invoiceCompanyId) {
		this.invoiceCompanyId = invoiceCompanyId;
	}

	@SdkDeprecated
	public String getEntityName() {
		return entityName;
	}

	@SdkDeprecated
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	@SdkDeprecated
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public String getOptMode() {
		return optMode;
	}

	/**
	 * optMode is a free string stored as given; no set of allowed modes is checked here.
	 */
	public void setOptMode(String optMode) {
		this.optMode = optMode;
	}
}
