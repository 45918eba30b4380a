/*
 * Pushes train checking bills into custom payments through the shared CheckingBillBOTPCheckingPay
 * hooks. It adds passenger, route, time and vendor source fields, reports operation type 4 and
 * takes the passenger user from the passeger field.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;

/**
 * 火车票签核单生成自定义支付
 */
public class TrainCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay {

	private static final String REFOUND = "3";// 已退票

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// passeger is the field getPassengerUser reads; the other fields are only added to the
		// source query here.
		e.addSrcField("passeger");
		e.addSrcField("departaddress");
		e.addSrcField("arriveaddress");
		e.addSrcField("departtime");
		e.addSrcField("arrivetime");
		e.addSrcField("vendorname");
	}

	@Override
	protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
		// Keeps the parent's refund rule unchanged.
		return super.isRefound(propMap, sourceBill);
	}

	@Override
	protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
		return 4;
	}

	@Override
	protected Long getPassengerUser(Map<String, DynamicProperty> propMap, DynamicObject srcRow) {
		return (Long)propMap.get("passeger").getValue(srcRow);
	}
}
