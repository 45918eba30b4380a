/*
 * Controls quota per calendar quarter. The period spans the happen date's quarter, and usage is
 * grouped under the first month of each quarter. The quota is read from the "quarterN" field for
 * the quarter of the happen month. Employee and department quotas are read the same way, with no
 * release ratio.
 */
package kd.fi.er.business.reimamountctl.method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.CollectorsUtil;

public class QuarterlyQuotaCtlMethodServiceImpl implements QuotaCtlMethodService {

    @Override
    public Map<String, LocalDate> genHappenDatePeriod(QuotaAmountBO quotaAmountBO) {
        if (quotaAmountBO.getHappenDatePeriod() != null && quotaAmountBO.getHappenDatePeriod().size() > 0)
            // 统计特定日期范围
            return quotaAmountBO.getHappenDatePeriod();
        else if (quotaAmountBO.getHappenDate() != null) {
            YearMonth happenDate = quotaAmountBO.getHappenDate();
            // The first months of the quarters are 1, 4, 7 and 10, so adding 2 and dividing by 3
            // gives 1 to 4; May gives (4 + 2) / 3 = 2.
            int quarter = (happenDate.getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
            LocalDate localDate = LocalDate.of(happenDate.getYear(), 1, 1);
            // Moves January 1 to the quarter's last month, e.g. quarter 2 gives June, whose first
            // quarter month is April.
            LocalDate quarterEndDate = localDate.withMonth(quarter * 3);

            Month firstMonthOfQuarter = quarterEndDate.getMonth().firstMonthOfQuarter();
            Month endMonthOfQuarter = quarterEndDate.getMonth();

            LocalDate start = LocalDate.of(localDate.getYear(), firstMonthOfQuarter, 1);
            // The end day uses the month's length in that year, so quarter 2 ends June 30 and
            // quarter 1 ends March 31.
            LocalDate end = LocalDate.of(localDate.getYear(), endMonthOfQuarter, endMonthOfQuarter.length(localDate.isLeapYear()));

            HashMap<String, LocalDate> quarterPeriod = new HashMap<>(2);
            quarterPeriod.put("start", start);
            quarterPeriod.put("end", end);

            return quarterPeriod;
        }

        return null;
    }

    @Override
    public Map<YearMonth, BigDecimal> groupAmountDataByHappendate(List<ExpItemAmountBO> reimburseAmountBOs) {
        return reimburseAmountBOs.stream()
                .collect(Collectors.groupingBy(reimburseAmountBO ->
                                YearMonth.of(reimburseAmountBO.getHappenDate().getYear(),reimburseAmountBO.getHappenDate().getMonth().firstMonthOfQuarter()),
                        CollectorsUtil.summingBigDecimal(ExpItemAmountBO::getAmount)));
    }

    @Override
    public Map<YearMonth, List<ExpItemAmountBO>> groupListDataByHappenDate(List<ExpItemAmountBO> reimburseAmountBOs) {
        return reimburseAmountBOs.stream()
                .collect(Collectors.groupingBy(reimburseAmountBO ->
                        YearMonth.of(reimburseAmountBO.getHappenDate().getYear(),reimburseAmountBO.getHappenDate().getMonth().firstMonthOfQuarter())));
    }

    @Override
    public BigDecimal getEmpQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        // Same quarter number as in genHappenDatePeriod; a happen date in November reads
        // "quarter4".
        int quarter = (reimAmountBO.getHappenDate().getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
        return quota.getBigDecimal("quarter" + quarter);
    }

    @Override
    public BigDecimal getDeptQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        int quarter = (reimAmountBO.getHappenDate().getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
        return quota.getBigDecimal("quarter" + quarter);
    }

}
