/*
 * Parameters for an H5 iframe that shows a bill's invoices: the bill id and number, the taxpayer
 * number, the main organisation id and the list of invoice serial numbers to show.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

public class H5ShowAllInvoiceIframParam {

	/**
	 *  单据Id
	 */
	private String billId;

	/**
	 *  单据唯一编号
	 */
	private String billNumber;

	/**
	 *  纳税企业税号
	 */
	private String taxRegNum;

	/**
	 *  主组织Id
	 */
	private Long orgId;

	/**
	 *  发票唯一编码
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
	 * The serial number list is kept and returned by reference, so later changes to the caller's
	 * list show through here.
	 */
	public List<String> getSerialNos() {
		return serialNos;
	}

	@SdkDeprecated
	public void setSerialNos(List<String> serialNos) {
		this.serialNos = serialNos;
	}

	/**
	 * orgId is a boxed Long and reads null until it is set.
	 */
	public Long getOrgId() {
		return orgId;
	}

	@SdkDeprecated
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

}
