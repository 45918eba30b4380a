/*
 * Provides invoice detail data for the global trip card grid bill. It differs from the base only
 * in its main select list, which is built once, at class load, by joining a field array with
 * commas into globalMainSelectFieldsSQL.
 */
package kd.fi.er.report.invoice.service;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 全球差旅报销单 发票明细查询报表
 * 
 */
public class GlobalTripReimburseInvoiceInfoImpl extends AbstractInvoiceInfoDataSet {

	@Deprecated
	public GlobalTripReimburseInvoiceInfoImpl(String billType) {
		super(billType);
	}
	protected GlobalTripReimburseInvoiceInfoImpl(String billType, Map<String, Set<Long>> permOrgMap) {
		super(billType, permOrgMap);
	}

	/**
	 * Some select entries are fixed: taxrate_invoice and summarytype are always 0, and an
	 * alltaxrate of '0' is shown as a single space.
	 */
	@Override
	protected String getMainSelectFieldsSQL() {

		// globalMainSelectFieldsSQL must stay declared after mainSelectFieds, because static
		// initializers run in textual order and StringUtils.join would otherwise see a null array.
		// The result columns follow the array order.
		return globalMainSelectFieldsSQL;
	}

	// @formatter:off
	private static final String[] mainSelectFieds = {
			"invoiceentry.id",
			"invoiceentry.invoicedate as invoicedate",
			"invoiceentry.invoicetype.number as invoicetype",
			"invoiceentry.invoicecode as invoicecode",
			"invoiceentry.invoiceno as invoiceno",
			"invoiceentry.totalamount as totalamount",
			"0 as taxrate_invoice",// 该字段直接置为0
			"case when invoiceentry.alltaxrate='0' then ' ' else invoiceentry.alltaxrate end as alltaxrate",
			"invoiceentry.invoicefrom as invoicefrom",
			"invoiceentry.remark_invoice as remark_invoice",
			"invoiceentry.count as count",
			"invoiceentry.passengername as passengername",
			"invoiceentry.buyerorgname as buyerorgname",
			"invoiceentry.makeoutcompname as makeoutcompname",
			"invoiceentry.taxamount_invoice as taxamount_invoice",
			"invoiceentry.offset_invoice as offset_invoice",
			"invoiceentry.offsetamount as offsetamount",
			"invoiceentry.istartcity as invoicefromcity",
			"invoiceentry.idestcity as invoicetocity",
			"invoiceentry.ie_validatest as ie_validatest",
			"invoiceentry.seatgrade as seatgrade",
			"invoiceentry.inoutamount as inoutamount",
			"invoiceentry.reasonfortransferout as reasonfortransferout",
			"invoiceentry.buyertaxno as buyertaxno",
			"invoiceentry.salertaxno_h as salertaxno_h",
			"invoiceentry.invoicegoodsname as goodsname",
			"billno", "org", "company", "costcompany", "costdept", "paycompany", "description", "applier", "currency", "bizdate", "billtype",
			"0 as summarytype", // 明细类型，固定为0
			"id",
			"invoiceentry.id as invociceentryid",
			"auditdate",
			"billstatus",
			"invoiceentry.validatemessage as invoicevalidatemessage",
			"invoiceentry.sequencenum as invoicesequencenum",
			"invoiceentry.sequencenuminfo as invoicesequencenuminfo",
			"invoiceentry.invoiceischange as invoiceischange",
			"head_paydate"
	};
	// @formatter:on

	public static String globalMainSelectFieldsSQL = StringUtils.join(mainSelectFieds, ",");

}
