/*
 * Three bill operations, each tied to a one-letter code returned by getValue: A, B or C.
 */
package kd.fi.er.common;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 操作状态枚举
 *
 */
@SdkDeprecated
public enum BillOperateEnum {

	SAVE("A"),SUBMIT("B"),APPROVE("C");

	private String value;

	private BillOperateEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
