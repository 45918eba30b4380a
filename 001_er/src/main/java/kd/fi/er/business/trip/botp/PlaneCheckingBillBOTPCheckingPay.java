/*
 * Pushes flight checking bills into custom payments, adding ticket, route, time and traveler
 * source fields. It reports operation type 2, reads the passenger from sourcetravelerid, and
 * treats tickets whose status is REFOUND as refunded when order status control is on.
 */
package kd.fi.er.business.trip.botp;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 机票签核单生成自定义支付
 */
public class PlaneCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay {

	private static final String REFOUND = "REFOUND";// 已退票

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		e.addSrcField("ticketstatus");
		e.addSrcField("sourcetravelerid");
		e.addSrcField("fromcityname");
		e.addSrcField("tocityname");
		e.addSrcField("takeofftime");
		e.addSrcField("landingtime");
		e.addSrcField("flightno");
	}

	@Override
	protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
		// Reads order_status_control with default 1 and allowed values 0 and 1; 0 turns the check
		// off, so every ticket counts as not refunded.
		int paramValue = TripSyncConfigUtil.getIntValue("order_status_control", 1, Arrays.asList(0, 1));
		if (paramValue == 0)
			return false;

		// 判断机票是否已退票
		String ticketstatus = (String)propMap.get("ticketstatus").getValue(sourceBill);
		// The comparison ignores case, so a status of "refound" also counts as refunded.
		return REFOUND.equalsIgnoreCase(ticketstatus);

	}

	@Override
	protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
		return 2;
	}

	@Override
	protected Long getPassengerUser(Map<String, DynamicProperty> propMap, DynamicObject srcRow) {
		return (Long)propMap.get("sourcetravelerid").getValue(srcRow);
	}
}
