/*
 * Parameters for an invoice-editing iframe request: the invoice serial number, the taxpayer
 * number, a communication parameter and the main organisation id. Each value is stored and
 * returned unchanged.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import kd.sdk.annotation.SdkDeprecated;

public class EditInvoiceIframeReqParam {

	/**
	 * 	发票唯一编码
	 */
	private String serialNo;

	/**
	 *  企业纳税人识别号
	 */
	private String taxRegNum;

	/**
	 *  通讯密钥
	 */
	private String ticketParam;

	/**
	 *  主组织Id
	 */
	private Long orgId;

	public String getSerialNo() {
		return serialNo;
	}

	@SdkDeprecated
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getTaxRegNum() {
		return taxRegNum;
	}

	@SdkDeprecated
	public void setTaxRegNum(String taxRegNum) {
		this.taxRegNum = taxRegNum;
	}

	public String getTicketParam() {
		return ticketParam;
	}

	@SdkDeprecated
	public void setTicketParam(String ticketParam) {
		this.ticketParam = ticketParam;
	}

	/**
	 * orgId is a boxed Long, so it reads null until it is set.
	 */
	public Long getOrgId() {
		return orgId;
	}

	@SdkDeprecated
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
