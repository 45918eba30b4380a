/*
 * Pairs each expense extension point with the extension-case number under which plugins are
 * registered and the public method name that ErExtHelper looks up by reflection on each plugin
 * class.
 */
package kd.fi.er.business.ext.enums;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 二开插件点方法枚举
 *
 */
public enum ErExtcaseEnum {
	// 日常报销单创建
	ER_EXTCASE_BILLINIT("FI_ER_DAILYREIMBURSEBILL_INIT", "initBillInfo"),
	// 申请金额计算
	ER_EXTCASE_PAYAMOUNT("FI_ER_DAILYPAYAMOUNT_CALC", "payAmounctCalc"),
	// 可报销金额计算
	ER_EXTCASE_AMOUNTCT("FI_ER_REIMAMOUNT_CONTROL", "cancelAmountControl"),
	// 差旅标准控制
	ER_EXTCASE_TRIPSTANDARDCTL("FI_ER_TRIPSTANDARD_CONTROL", "controlTripStandard"),
	// 申请金额拆分事件
	ER_EXTCASE_RECEIVECHANGE("FI_ER_DAILYRECEIVE_CHANGE", "isChangeReceiveAmount"),
	// 可报销金额父单据扩展
	ER_EXTCASE_REIMBURSE_AMOUNT("FI_ER_REIMBURSE_AMOUNT", ""),
	// 提单自助回写
	ER_EXTCASE_WRITEBACkSERVICE("FI_ER_WRITEBACkSERVICE_SELF", "getSelfBackService"),
	//红包规则
	ER_EXTCASE_DRAWRULE("FI_ER_DRAWRULE", "getRuleId"),
	// 特批单打开前回调
	ER_EXTCASE_SUPERBEFORESHOWFORM("FI_ER_SUPERCLOSEDCALLBACK", "beforeShowFrom"),
	//申请金额分录变更，更新外层币别金额
	ER_EXTCASE_AFTERCHANGE_RECIVEAMOUNT("FI_ER_DAILYRECEIVE_CHANGE", "afterChangeReciveAmount"),

	// 特批单关闭前回调
	ER_EXTCASE_BEFORECLOSEDCALLBACK("FI_ER_SUPERCLOSEDCALLBACK", "beforeClosedCallBack"),

	// 特批单关闭后回调
	ER_EXTCASE_AFTERCLOSEDCALLBACK("FI_ER_SUPERCLOSEDCALLBACK", "afterClosedCallBack");

	/**
	 * Several constants share one code, such as the three special-approval callbacks, so a code
	 * alone does not identify a constant; the method name tells them apart.
	 */
	private String code;

	/**
	 * Matched exactly against plugin method names; the empty value of ER_EXTCASE_REIMBURSE_AMOUNT
	 * can match no Java method name.
	 */
	private String method;

	ErExtcaseEnum(String code, String method) {
		this.code = code;
		this.method = method;
	}

	@SdkDeprecated
	public String getCode() {
		return code;
	}

	public String getMethod() {
		return method;
	}
}
