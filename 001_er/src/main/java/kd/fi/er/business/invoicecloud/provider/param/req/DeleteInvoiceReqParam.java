/*
 * Request parameters for deleting the invoices tied to a bill: the bill id, the enterprise tax
 * number and the main organisation id, plus the bill's operation details.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.sdk.annotation.SdkDeprecated;

public class DeleteInvoiceReqParam {

	private String billId;

	/**
	 *  企业税号
	 */
	private String taxRegNum;

	/**
	 *  主组织Id
	 */
	private Long orgId;

	/**
	 * JsonIgnore keeps billOperationInfo out of JSON that Jackson writes or reads for this object.
	 */
	@JsonIgnore
	private BillOperationInfo billOperationInfo;

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getTaxRegNum() {
		return taxRegNum;
	}

	public void setTaxRegNum(String taxRegNum) {
		this.taxRegNum = taxRegNum;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public BillOperationInfo getBillOperationInfo() {
		return billOperationInfo;
	}

	@SdkDeprecated
	public void setBillOperationInfo(BillOperationInfo billOperationInfo) {
		this.billOperationInfo = billOperationInfo;
	}
}
