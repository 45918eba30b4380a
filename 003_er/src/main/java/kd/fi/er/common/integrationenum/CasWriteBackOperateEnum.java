/*
 * Lists write-back operations such as pay, refund, renote and reback, with their validate and
 * cancel variants. Each constant pairs a localized label, loaded through ResManager by a private
 * static getter, with a fixed camelCase value used as its lookup code. Two static lookups map a
 * value string back to the label or to the constant by a linear scan over values().
 */
package kd.fi.er.common.integrationenum;

import kd.bos.dataentity.resource.ResManager;

public enum CasWriteBackOperateEnum{

	/**
	 * Each label is resolved once, when the enum class is initialised, and stored; later calls to
	 * getName return that stored text.
	 */
	PAY(getPAY(), "pay"), CANCELPAY(getCANCELPAY(), "cancelPay"),RENOTE(getRENOTE(),"renote"),RENOTEVALIDATE(getRENOTEVALIDATE(), "renoteValidate"),REBACK(getREBACK(), "reback"),REFUND(getREFUND(), "refund"),CHARGEBACK(getCHARGEBACK(), "chargeback"),
	REFUNDVALIDATE(getREFUNDVALIDATE(), "refundValidate"),PAYVALIDATE(getPAYVALIDATE(), "payValidate"),	CANCELPAYVALIDATE(getCANCELPAYVALIDATE(), "cancelPayValidate"),
	CANCELREFUND(getCANCELREFUND(),"cancelRefund"),CANCELREFUNDVALIDATE(getCANCELREFUNDVALIDATE(), "cancelRefundValidate"),
	CANCELRENOTE(getCANCELRENOTE(),"cancelRenote"),CANCELRENOTEVALIDATE(getCANCELRENOTEVALIDATE(), "cancelRenoteValidate"),;

	private String name;
	private String value;

	private static String getPAY() {
		return ResManager.loadKDString("付款", "CasWriteBackOperateEnum_0", "fi-er-common", new Object[0]);
	}

	private static String getCANCELPAY() {
		return ResManager.loadKDString("取消付款", "CasWriteBackOperateEnum_1", "fi-er-common", new Object[0]);
	}

	private static String getRENOTE() {
		return ResManager.loadKDString("退票", "CasWriteBackOperateEnum_2", "fi-er-common", new Object[0]);
	}
	
	private static String getRENOTEVALIDATE() {
		return ResManager.loadKDString("退票校验", "CasWriteBackOperateEnum_11", "fi-er-common", new Object[0]);
	}

	private static String getREBACK() {
		return ResManager.loadKDString("退单", "CasWriteBackOperateEnum_3", "fi-er-common", new Object[0]);
	}

	private static String getREFUND() {
		return ResManager.loadKDString("退款", "CasWriteBackOperateEnum_4", "fi-er-common", new Object[0]);
	}
	
	private static String getREFUNDVALIDATE() {
		return ResManager.loadKDString("退款校验", "CasWriteBackOperateEnum_12", "fi-er-common", new Object[0]);
	}
	
	private static String getPAYVALIDATE() {

		return ResManager.loadKDString("付款校验", "CasWriteBackOperateEnum_5", "fi-er-common", new Object[0]);
	}

	private static String getCANCELPAYVALIDATE() {
		return ResManager.loadKDString("取消付款校验", "CasWriteBackOperateEnum_6", "fi-er-common", new Object[0]);
	}
	
	private static String getCANCELREFUND() {
		return ResManager.loadKDString("取消退款", "CasWriteBackOperateEnum_7", "fi-er-common", new Object[0]);
	}
	
	private static String getCANCELREFUNDVALIDATE() {
		return ResManager.loadKDString("取消退款校验", "CasWriteBackOperateEnum_8", "fi-er-common", new Object[0]);
	}
	
	private static String getCANCELRENOTE() {
		return ResManager.loadKDString("取消退票", "CasWriteBackOperateEnum_9", "fi-er-common", new Object[0]);
	}
	
	private static String getCANCELRENOTEVALIDATE() {
		return ResManager.loadKDString("取消退票校验", "CasWriteBackOperateEnum_10", "fi-er-common", new Object[0]);
	}

	/**
	 * Uses the same resource key and default text as getREBACK, so CHARGEBACK and REBACK carry the
	 * same label while their values differ.
	 */
	private static String getCHARGEBACK() {
		return ResManager.loadKDString("退单", "CasWriteBackOperateEnum_3", "fi-er-common", new Object[0]);
	}

	private CasWriteBackOperateEnum(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Returns the stored label, not the constant name that name() gives.
	 */
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Scans the constants in declaration order and returns the label of the first whose value
	 * equals the argument exactly, case included. For example, "cancelPay" gives the CANCELPAY
	 * label, while an unknown or null value yields null.
	 */
	public static String getName(String value) {
		String name = null;
		for (CasWriteBackOperateEnum type : CasWriteBackOperateEnum.values()) {
			if (type.getValue().equals(value)) {
				name = type.name;
				break;
			}
		}
		return name;
	}
	
	
	
	/**
	 * Uses the same scan as getName(String) but returns the constant itself, and null when nothing
	 * matches, so the caller has to handle a miss.
	 */
	public static CasWriteBackOperateEnum getWriteOperateEnumByValue(String value) {
		CasWriteBackOperateEnum writeBackOperateEnum = null;
		for (CasWriteBackOperateEnum type : CasWriteBackOperateEnum.values()) {
			if (type.getValue().equals(value)) {
				writeBackOperateEnum = type;
				break;
			}
		}
		return writeBackOperateEnum;
	}

}
