/*
 * Formats month-start dates relative to the current month for skill indicators.
 */
package kd.fi.er.business.fatvs.skilldata.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 技能指标的公共方法
 */
public class SkillCommonUtil {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 相对本月偏移若干月的月初日期（yyyy-MM-dd）：0为本月1日，1为下月1日，-1为上月1日
     */
    public static String getTime(int monthOffset) {
        // LocalDate.now() uses the system clock and default time zone.
        return LocalDate.now().withDayOfMonth(1).plusMonths(monthOffset).format(DATE_FORMATTER);
    }
}
