/*
 * Parameters for an H5 iframe that shows the invoices of an application bill: its id and number,
 * the taxpayer number, the main organisation id and the invoice serial numbers. The fields match
 * H5ShowAllInvoiceIframParam, but the two types are separate and unrelated.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

public class H5ShowInvoiceIframReqParam {

	/**
	 *  申请单单据Id
	 */
	private String billId;

	/**
	 *  申请单单据编号
	 */
	private String billNumber;

	/**
	 *  纳税公司税号
	 */
	private String taxRegNum;

	/**
	 *  申请单主组织Id
	 */
	private Long orgId;

	/**
	 *  发票唯一编号
	 */
	private List<String> serialNos;

	public String getBillId() {
		return billId;
	}

	@SdkDeprecated
	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillNumber() {
		return billNumber;
	}

	@SdkDeprecated
	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String getTaxRegNum() {
		return taxRegNum;
	}

	@SdkDeprecated
	public void setTaxRegNum(String taxRegNum) {
		this.taxRegNum = taxRegNum;
	}

	/**
	 * Returns the stored list itself, not a copy, and null until setSerialNos is called.
	 */
	public List<String> getSerialNos() {
		return serialNos;
	}

	@SdkDeprecated
	public void setSerialNos(List<String> serialNos) {
		this.serialNos = serialNos;
	}

	public Long getOrgId() {
		return orgId;
	}

	@SdkDeprecated
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
