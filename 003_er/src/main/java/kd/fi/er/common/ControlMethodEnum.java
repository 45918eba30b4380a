/*
 * Four control methods coded "0" to "3"; getContrlMethodEnumByValue maps a code back to its
 * constant.
 */
package kd.fi.er.common;

import kd.sdk.annotation.SdkDeprecated;

public enum ControlMethodEnum {
	NO_CONTROL("0"),STRICT_CONTROL("1"),DESC_CONTROL("2"),TIP_CONTROL("3");
	
	private String value;
	
	private ControlMethodEnum(String value){
		this.value = value;
	}
	@SdkDeprecated
	public String getValue() {
		return value;
	}
	@SdkDeprecated
	public static ControlMethodEnum getContrlMethodEnumByValue(String value){
		for(ControlMethodEnum contrlMethodEnum : ControlMethodEnum.values()){
			if(contrlMethodEnum.getValue().equals(value)){
				return contrlMethodEnum;
			}
		}
		// Reached for any unknown code, null included, so callers get null instead of an
		// exception.
		return null;
	}
}
