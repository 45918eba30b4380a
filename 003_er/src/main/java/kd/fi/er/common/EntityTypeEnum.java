/*
 * Enumerates the expense bill kinds, each constant carrying the array of entity identifiers that
 * belong to it. Every constant holds exactly one identifier except TRIPREIMBURSEBILL, which holds
 * two: the bill entity and a grid entity.
 */
package kd.fi.er.common;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据类型枚举，用于控制单据的一些特性
 * 
 */
public enum EntityTypeEnum {
	//出差申请单实体标识
	TRIPREQBILL(new String[]{"er_tripreqbill"}),
	// 出差报销单
	TRIPREIMBURSEBILL(new String[]{"er_tripreimbursebill","er_tripreimbill_grid"}),
	// 日常费用申请单
	DAILYAPPLYBILL(new String[]{"er_dailyapplybill"}),
	// 日常费用借款单
	DAILYLOANBILL(new String[]{"er_dailyloanbill"}),
	// 日常费用报销单
	DAILYREIMBURSEBILL(new String[]{"er_dailyreimbursebill"}),
	// 因公费用报销单
	PUBLICREIMBURSEBILL(new String[]{"er_publicreimbursebill"}),
	// 单据还款单
	REPAYMENTBILL(new String[]{"er_repaymentbill"}),
	// 预付单
	PREPAYBILL(new String[]{"er_prepaybill"}),
	// 项目申请单
	APPLYPROJECTBILL(new String[]{"er_applyprojectbill"}),
	// 代扣单
	WITHHOLDINGBILL(new String[]{"er_withholdingbill"}),
	// 费用记录单标识
	EXPENSERECORDBILL(new String[]{"er_expense_recordbill"}),
	// 行程记录单标识
	TRIPRECORDBILL(new String[]{"er_trip_recordbill"}),
	//付款申请单
	ER_APPLYPAYBILL(new String[]{"er_applypaybill"}),
	// 报销控制申请单标识
	REIMCTLAPPLYBILL(new String[] { "er_reimctlapplybill" }),
	// 费用分摊单
	EXPENSESHAREBILL(new String[]{"er_expensesharebill"}),
	// 项目费用预估录入
	COSTESTIMATEBILL(new String[]{"er_costestimatebill"}),
	// 用车申请单
	DAILYVEHICLEBILL(new String[]{"er_dailyvehiclebill"}),
	//还款审核单
	CHECKINGPAYBILL(new String[]{"er_checkingpaybill"}),
	//融资合同表单标识/融资签约单
	CONTRACTBILL(new String[]{"er_contractbill"}),
	//餐补申请单
	MEAL_APPLICATION_BILL(new String[]{"er_mealapplication_bill"}),
	// 调账单
	ACCOUNTCHANGEBILL(new String[]{"er_accountchangebill"}),
	//出差报销单卡片分录类型
	TRIPREIMBURSE_CARDGRID(new String[]{"er_tripreimburse_cardgrid"}),
	// 利益相关方变更单
	STAKEHOLDERCHANGEBILL(new String[]{"er_stakeholderchangebill"}),
	//国际版出差申请单
	TRIPREQBILLINTER(new String[]{"er_tripreqbillinter"});

	/**
	 * Set once by the constructor and never reassigned, although the array's elements can still be
	 * changed.
	 */
	private String[] entityIds;

	private EntityTypeEnum(String[] entityIds) {
		this.entityIds = entityIds;
	}

	@SdkDeprecated
	public String[] getEntityIds() {
		// Returns the stored array itself, so writing into the result changes what every later
		// caller sees for this constant; a caller that needs to edit the ids should copy the array
		// first.
		return entityIds;
	}
}
