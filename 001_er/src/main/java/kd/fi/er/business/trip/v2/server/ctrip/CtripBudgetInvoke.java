/*
 * Runs the Ctrip budget push only when the Ctrip_budget_interface config switch is on. Otherwise
 * execute returns null before any of the base push flow runs.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * 携程预算接口
 **/
public class CtripBudgetInvoke extends PushInvoke {

	private static Log log = LogFactory.getLog(CtripBudgetInvoke.class);

	@Override
	public Object execute(Map<String, Object> params) {
		boolean isEnable = TripSyncConfigUtil.getBoolean("Ctrip_budget_interface");
		if(!isEnable){
			return null;
		}
		return super.execute(params);
	}
}
