/*
 * Pushes hotel checking bills into custom payments through the shared CheckingBillBOTPCheckingPay
 * hooks. It adds the sourcetravelerid source field, reports operation type 1 and takes the
 * passenger user from that field.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;

/**
 * 酒店签核单生成自定义支付
 */
public class HotelCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay {

	private static final String REFOUND = "10";// 已退票

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// Needed so getPassengerUser can read the traveler from the field property map.
		e.addSrcField("sourcetravelerid");
	}

	@Override
	protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
		// Uses the parent's refund rule as is.
		return super.isRefound(propMap, sourceBill);
	}

	@Override
	protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
		return 1;
	}

	@Override
	protected Long getPassengerUser(Map<String, DynamicProperty> propMap, DynamicObject srcRow) {
		return (Long)propMap.get("sourcetravelerid").getValue(srcRow);
	}
}
