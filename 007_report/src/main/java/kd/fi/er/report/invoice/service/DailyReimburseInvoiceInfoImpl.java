/*
 * Provides invoice detail data for daily reimbursement bills, and through the factory also for
 * public reimbursement bills, using the base class behaviour unchanged.
 */
package kd.fi.er.report.invoice.service;

import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 日常报销类单据 发票明细查询报表
 * 
 */
public class DailyReimburseInvoiceInfoImpl extends AbstractInvoiceInfoDataSet {


	@Deprecated
	@SdkDeprecated
	public DailyReimburseInvoiceInfoImpl(String billType) {
		super(billType);
	}
	protected DailyReimburseInvoiceInfoImpl(String billType, Map<String, Set<Long>> permOrgMap) {
		super(billType, permOrgMap);
	}
}
