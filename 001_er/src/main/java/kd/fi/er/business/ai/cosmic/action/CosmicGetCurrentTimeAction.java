/*
 * Answers a time query with today's date as "yyyy-MM-dd" under currentTime and the weekday from
 * DateUtils.getWeek under weekDay, both taken from the server's default clock and time zone.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

public class CosmicGetCurrentTimeAction implements IGPTAction {

	private static final Log logger = LogFactory.getLog(CosmicGetCurrentTimeAction.class);

	private static final String yy_MM_dd = "yyyy-MM-dd";

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		Map<String, String> returnParams = new HashMap<>();
		// A new formatter is made on each call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(yy_MM_dd);
		String currentTime = sdf.format(new Date());
		returnParams.put("currentTime", currentTime);
		Calendar calendar = Calendar.getInstance();
		String weekDay = DateUtils.getWeek(calendar);
		returnParams.put("weekDay", weekDay);
		return returnParams;
	}
}
