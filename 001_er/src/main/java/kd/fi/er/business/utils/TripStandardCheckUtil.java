/*
 * Flags an expense entry whose expense item attribute is subsidy or accommodation but whose
 * triparea is empty.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.sdk.annotation.SdkDeprecated;

public class TripStandardCheckUtil {
	
	/**
	 * 检查补助和住宿类型的费用是否未填写出差地区
	 */
	@SdkDeprecated
	public static boolean checkTripArea(DynamicObject entry) {
		// The result is true only in that missing-area case. A null expense item or any other
		// attribute gives false.
		boolean result = false;

		DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
		if (expenseItem != null
				&& (ErTripExpenseItemConstant.Attribute.Subsidy.getValue().equals(expenseItem.getString("attribute"))
						|| ErTripExpenseItemConstant.Attribute.Accommodation.getValue()
								.equals(expenseItem.getString("attribute")))) {
			if (entry.get("triparea")==null) {
				result = true;
			}
		}

		return result;
	}
	
}
