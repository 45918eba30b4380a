/*
 * Static helpers that format and parse dates with SimpleDateFormat, shift dates by months, name
 * weekdays from localized resource strings, and measure the gap between Calendar values. Each call
 * builds its own SimpleDateFormat, so no formatter state is shared between callers. The interval
 * methods chain: days divide hours, hours divide minutes, and minutes divide seconds. Parse
 * failures are logged and returned as null rather than thrown.
 */
package kd.fi.er.formplugin.daily.web.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 日期工具
 */
public class DateUtils {

	/**
	 * Pattern shared by str2Date and the month-end parse in getLastDayOfMonth.
	 */
	private static final String YMD = "yyyy-MM-dd";
	private static final Log logger = LogFactory.getLog(DateUtils.class);


	/**
	 * 将日期延后几个月
	 */
	public static Date delayByMonth(Date date, int delayMonth) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH);
		// The default lenient Calendar rolls overflow forward. October (9) plus 5 gives 14, which
		// is March of the next year. January 31 plus one month becomes February 31, which
		// normalizes to March 3 in a non-leap year.
		cal.set(Calendar.MONTH, month + delayMonth);
		return cal.getTime();
	}

	/**
	 * 获取时间
	 */
	public static String getTime() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		return simpleDateFormat.format(Calendar.getInstance().getTime());
	}

	/**
	 * 获取日期
	 */
	public static String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(Calendar.getInstance().getTime());
	}

	public static String getTime(Calendar calendar) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		return simpleDateFormat.format(calendar.getTime());
	}

	public static String getDate(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(calendar.getTime());
	}

	public static String getDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

	/**
	 * 将字符串转成日期
	 */
	public static Calendar str2Date(String date) {
		Calendar newTime = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(YMD);
		try {
			newTime.setTime(sdf.parse(date));
			return newTime;
		} catch (Exception e) {
			logger.error(e);
		}
		return null;
	}
	/**
	 * 返回星期六
	 */
	public static String getWeek() {
		String[] weeks = getWeeks();
		// Index 6 of the Sunday-first array is always Saturday, whatever today is.
		return weeks[6];
	}

	private static String[] getWeeks() {
		return new String[]{ResManager.loadKDString("星期日", "DateUtils_0", "fi-er-business", new Object[0]), ResManager.loadKDString("星期一", "DateUtils_1", "fi-er-business", new Object[0])
				, ResManager.loadKDString("星期二", "DateUtils_2", "fi-er-business", new Object[0]), ResManager.loadKDString("星期三", "DateUtils_3", "fi-er-business", new Object[0])
				, ResManager.loadKDString("星期四", "DateUtils_4", "fi-er-business", new Object[0]), ResManager.loadKDString("星期五", "DateUtils_5", "fi-er-business", new Object[0])
				, ResManager.loadKDString("星期六", "DateUtils_6", "fi-er-business", new Object[0])};
	}

	/**
	 * 获取指定日期的星期
	 */
	public static String getWeek(Calendar calendar){
		String[] weeks = getWeeks();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 matches the order
		// built by getWeeks.
		return weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * 将指定日期设置为指定的时分秒
	 */
	public static Calendar setTime(Calendar calendar, int hour, int minute, int second) {
		// Mutates and returns the caller's calendar. HOUR_OF_DAY uses the 24-hour clock, and
		// milliseconds are left unchanged.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		return calendar;
	}

	/**
	 * 获取指定时间与当前时间差
	 *
	 * @return Second
	 */
	public static double secondsBetween(Calendar calendar) {
		// The long difference is divided by an int, so the fraction is truncated toward zero
		// before widening to double. For example, 1999 ms gives 1.0. The result is positive when
		// calendar lies in the future.
		return (calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000;
	}

	/**
	 * 获取两个时间差
	 *
	 * @return Second
	 */
	public static double secondsBetween(Calendar calendar1, Calendar calendar2) {
		return (calendar1.getTimeInMillis() - calendar2.getTimeInMillis()) / 1000;
	}

	/**
	 * 获取指定时间与当前时间差
	 *
	 * @return Minute
	 */
	public static double minutesBetween(Calendar calendar) {
		// From here on the division is in double, so fractions survive. For example, 90 seconds
		// gives 1.5 minutes.
		return secondsBetween(calendar) / 60;
	}

	/**
	 * 获取两个时间差
	 *
	 * @return Minute
	 */
	public static double minutesBetween(Calendar calendar1, Calendar calendar2) {
		return secondsBetween(calendar1, calendar2) / 60;
	}

	/**
	 * 获取指定时间与当前时间差
	 *
	 * @return Hour
	 */
	public static double hoursBetween(Calendar calendar) {
		return minutesBetween(calendar) / 60;
	}

	/**
	 * 获取两个时间差
	 *
	 * @return Hour
	 */
	public static double hoursBetween(Calendar calendar1, Calendar calendar2) {
		return minutesBetween(calendar1, calendar2) / 60;
	}

	/**
	 * 获取指定时间与当前时间差
	 *
	 * @return Day
	 */
	public static double daysBetween(Calendar calendar) {
		// For example, 36 hours yields 1.5 days.
		return hoursBetween(calendar) / 24;
	}

	/**
	 * 获取两个时间差
	 *
	 * @return Day
	 */
	public static double daysBetween(Calendar calendar1, Calendar calendar2) {
		return hoursBetween(calendar1, calendar2) / 24;
	}

	/**
	 * 把字符串型日期类型转化成日期类型的方法
	 *
	 * @param dateStr 与dateFormat格式一致的字符串
	 */
	public static Date dateFomat(String dateStr, String dateFormat) {

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		try {
			// Parsing is lenient by default, which accepts unpadded fields such as "2024-2-29".
			return sdf.parse(dateStr);
		} catch (ParseException e) {
			logger.info("DateUtils_dateFomat>>> dateStr:" + dateStr +
						",dateFormat:" + dateFormat + " ,exmsg:" + e.getMessage());
			return null;
		}
	}

	/**
	 * 获取指定月份的最后一天；若为当前月份则返回当前时间
	 */
	public static Date getLastDayOfMonth(int year, int month) {
		YearMonth yearMonth = YearMonth.of(year, month);
		int lastDay = yearMonth.lengthOfMonth();
		// For the current year and month, this returns the present moment, time of day included,
		// instead of the month end.
		LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(new Date());
		if (happenDate.getYear() == year && happenDate.getMonthValue() == month) {
			return new Date();
		}
		// For example, year 2024 and month 2 produce "2024-2-29", parsed at midnight. YearMonth.of
		// above rejects months outside 1–12 with a DateTimeException.
		return dateFomat(year + "-" + month + "-" + lastDay, YMD);
	}

	public static String formatDate(Date date, String format) {
		// The caller supplies the pattern, and a fresh formatter is built for each call.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
}
