/*
 * Picks the invoice dataset provider for a bill type name and passes the permission org map on to
 * it unchanged.
 */
package kd.fi.er.report.invoice.service;

import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票明细查询报表 数据提供类工厂
 * 
 */
public class InvoiceDataSetFactory {

	@SdkDeprecated
	@Deprecated
	public static AbstractInvoiceInfoDataSet getInstance(String billType) {
		// The one-argument form passes a null org map.
		return getInstance(billType,null);
	}

	/**
	 * 按单据类型返回数据提供类，未支持的单据类型返回null
	 */
	public static AbstractInvoiceInfoDataSet getInstance(String billType, Map<String, Set<Long>> permOrgMap) {
		AbstractInvoiceInfoDataSet instance = null;

		// A switch on a String throws NullPointerException for a null billType. A type with no
		// matching case returns null.
		switch (billType) {
		case "er_dailyreimbursebill":
			instance = new DailyReimburseInvoiceInfoImpl(billType, permOrgMap);
			break;
		case "er_tripreimbursebill":
			instance = new TripReimburseInvoiceInfoImpl(billType, permOrgMap);
			break;
		case "er_tripreimburse_cardgrid":
			instance = new GlobalTripReimburseInvoiceInfoImpl(billType, permOrgMap);
			break;
		case "er_invoiceorderbill":
			instance = new InvoiceOrderBillInfoImpl(billType, permOrgMap);
			break;
		case "er_publicreimbursebill":
			instance = new DailyReimburseInvoiceInfoImpl(billType, permOrgMap);// 与日常报销单共用数据提供类
			break;
		case "er_checkingpaybill":
			instance = new CheckingPayBillInvoiceInfoImpl(billType, permOrgMap);// 支票单
			break;
		}

		return instance;
	}

}
