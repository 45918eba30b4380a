/*
 * Parameters for an H5 invoice-import iframe: the bill id, the taxpayer number and the company id,
 * with a toString that prints all three.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import kd.sdk.annotation.SdkDeprecated;

public class H5ImportInvoiceIframReqParam {

	/**
	 *  单据Id
	 */
	private String billId;

	/**
	 * 	纳税企业税号
	 */
	private String taxRegNum;

	/**
	 *  主组织Id
	 */
	private Long companyId;

	public String getBillId() {
		return billId;
	}

	@SdkDeprecated
	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getTaxRegNum() {
		return taxRegNum;
	}

	@SdkDeprecated
	public void setTaxRegNum(String taxRegNum) {
		this.taxRegNum = taxRegNum;
	}

	public Long getCompanyId() {
		return companyId;
	}

	@SdkDeprecated
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public String toString() {
		// String fields are wrapped in single quotes and companyId is not. For example, it gives
		// H5ImportInvoiceIframReqParam{billId='12', taxRegNum='T1', companyId=5}, and a null
		// string prints as 'null'.
		return "H5ImportInvoiceIframReqParam{" +
			"billId='" + billId + '\'' +
			", taxRegNum='" + taxRegNum + '\'' +
			", companyId=" + companyId +
			'}';
	}
}
