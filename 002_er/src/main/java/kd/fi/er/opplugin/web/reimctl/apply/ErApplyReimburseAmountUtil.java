/*
 * Static helpers that fill a quota row's year, quarter and month fields from an applied amount.
 * The calculate methods set the period fields from the valid month range within one year. The sum
 * methods add month or quarter fields up into the yearly total. Field names are the prefix plus
 * the period number, for example reimctlmonth3, and a null amount is stored as zero.
 */
package kd.fi.er.opplugin.web.reimctl.apply;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报销额度申请：按有效期间把申请金额落到额度明细的年、季度、月额度上。
 * 申请金额是每个控制期间的额度：按年控制时整年一份，按季度控制时有效期间内的每个季度一份，按月控制时每个月一份。
 */
public class ErApplyReimburseAmountUtil {

    private static final String TOTAL = "reimctltotalamount";
    private static final String MONTH = "reimctlmonth";
    private static final String QUARTER = "reimctlquarter";

    private ErApplyReimburseAmountUtil() {
    }

    /**
     * Uses a Calendar in the default time zone, so the date must be non-null.
     */
    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * @return 月份，1-12
     */
    public static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months start at zero, hence the +1 so that January gives 1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * 按年控制：年额度为申请金额
     */
    public static void calculateTotalAmount(BigDecimal amount, DynamicObject reimctlEntry) {
        reimctlEntry.set(TOTAL, amount == null ? BigDecimal.ZERO : amount);
    }

    /**
     * 按月控制：额度明细所在年（yearAf）中，从 monthAf 到 monthDue 的每个月额度为申请金额，其余月份为0；
     * 失效年晚于该年时到12月为止。
     */
    public static void calculateMonthAmount(int monthAf, int monthDue, int yearAf, int yearDue, BigDecimal amount,
                                            DynamicObject reimctlEntry) {
        // If the due year is later than the row's year, the range runs to December. For example,
        // monthAf 10 with monthDue 2 of the next year gives October to December the amount. If
        // monthAf is greater than lastMonth, no month gets the amount.
        int lastMonth = yearDue > yearAf ? 12 : monthDue;
        BigDecimal monthAmount = amount == null ? BigDecimal.ZERO : amount;
        // All twelve fields are written, so values left by an earlier call are overwritten with
        // the amount or zero.
        for (int month = 1; month <= 12; month++) {
            reimctlEntry.set(MONTH + month, month >= monthAf && month <= lastMonth ? monthAmount : BigDecimal.ZERO);
        }
    }

    /**
     * 按季度控制：有效期间（monthAf 到 monthDue）涉及的每个季度额度为申请金额，其余季度为0；
     * 失效年晚于该年时到第4季度为止。
     */
    public static void calculateQuarterAmount(int monthAf, int monthDue, int yearAf, int yearDue, BigDecimal amount,
                                              DynamicObject reimctlEntry) {
        int lastMonth = yearDue > yearAf ? 12 : monthDue;
        // A month maps to its quarter by (m - 1) / 3 + 1, so month 1 gives 1, month 5 gives 2 and
        // month 12 gives 4.
        int firstQuarter = (monthAf - 1) / 3 + 1;
        int lastQuarter = (lastMonth - 1) / 3 + 1;
        BigDecimal quarterAmount = amount == null ? BigDecimal.ZERO : amount;
        // Example: months 2 to 7 of the same year give quarters 1 to 3 the full amount each, and
        // quarter 4 gets zero. The amount is repeated per quarter, not split across them.
        for (int quarter = 1; quarter <= 4; quarter++) {
            reimctlEntry.set(QUARTER + quarter, quarter >= firstQuarter && quarter <= lastQuarter ? quarterAmount : BigDecimal.ZERO);
        }
    }

    /**
     * 年额度为各月额度之和
     */
    public static void sumMonthAmount(DynamicObject reimctlEntry) {
        // Null month fields count as zero. After calculateMonthAmount gives three months 100 each,
        // the total becomes 300.
        BigDecimal total = BigDecimal.ZERO;
        for (int month = 1; month <= 12; month++) {
            BigDecimal value = reimctlEntry.getBigDecimal(MONTH + month);
            total = total.add(value == null ? BigDecimal.ZERO : value);
        }
        reimctlEntry.set(TOTAL, total);
    }

    /**
     * 年额度为各季度额度之和
     */
    public static void sumQuarterAmount(DynamicObject reimctlEntry) {
        // Null quarter fields count as zero. Two quarters of 200 each give a total of 400.
        BigDecimal total = BigDecimal.ZERO;
        for (int quarter = 1; quarter <= 4; quarter++) {
            BigDecimal value = reimctlEntry.getBigDecimal(QUARTER + quarter);
            total = total.add(value == null ? BigDecimal.ZERO : value);
        }
        reimctlEntry.set(TOTAL, total);
    }
}
