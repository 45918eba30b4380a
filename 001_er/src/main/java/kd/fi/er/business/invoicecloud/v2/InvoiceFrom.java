/*
 * Lists the sources an invoice can come from, each tied to the string code stored for it.
 */
package kd.fi.er.business.invoicecloud.v2;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票来源
 */
public enum InvoiceFrom {
	/**
	 * 手工添加
	 */
	ManualAdd("0"),
	/**
	 * 票夹导入
	 */
	InvoiceCloud("1"),
	/**
	 * OCR识别
	 */
	ORC("2"),
	/**
	 * 机票火车票预定
	 */
	TripBusiness("3"),
	/**
	 * 采购入库单
	 */
	PurReceipt("5"),
	/**
	 * 发票excel导入
	 */
	ExcelImport("6");

	private String value;

	InvoiceFrom(String value)
	{
		this.value = value;
	}

	@SdkDeprecated
	public String getValue() {
		return value;
	}
	
	/**
	 * Compares codes exactly; a null argument gives false, because every constant has a non-null
	 * code.
	 */
	public boolean equalsFrom(String invoiceFromStr) {
		return this.value.equals(invoiceFromStr);
	}
}
