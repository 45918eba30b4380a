/*
 * Controls quota month by month. The period is the happen month alone, and usage is grouped per
 * calendar month without carrying totals forward. The quota is the "monthN" field for the happen
 * month. Only the employee quota is scaled by a release ratio, which depends on whether the happen
 * month is the current month, a later month or an earlier one.
 */
package kd.fi.er.business.reimamountctl.method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.amount.control.AmountFreedService;
import kd.fi.er.business.amount.control.impl.AmountFreedImpl;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.CollectorsUtil;

public class MonthlyQuotaCtlMethodServiceImpl implements QuotaCtlMethodService{

    @Override
    public Map<String, LocalDate> genHappenDatePeriod(QuotaAmountBO quotaAmountBO) {

        // A non-empty preset period is returned unchanged; null is returned when neither a period
        // nor a happen month is set.
        if (quotaAmountBO.getHappenDatePeriod() != null && quotaAmountBO.getHappenDatePeriod().size() > 0)
            // 统计特定日期范围
            return quotaAmountBO.getHappenDatePeriod();
        else if (quotaAmountBO.getHappenDate() != null) {
            YearMonth happenDate = quotaAmountBO.getHappenDate();
            LocalDate beginDate = LocalDate.of(happenDate.getYear(), happenDate.getMonth(), 1);
            // atEndOfMonth handles month length and leap years, so February of a leap year ends on
            // the 29th.
            LocalDate endDate = happenDate.atEndOfMonth();

            Map<String, LocalDate> datePeriod = new HashMap<>(2);
            datePeriod.put("start", beginDate);
            datePeriod.put("end", endDate);
            return datePeriod;
        }

        return null;
    }

    @Override
    public Map<YearMonth, BigDecimal> groupAmountDataByHappendate(List<ExpItemAmountBO> reimburseAmountBOs) {
        return reimburseAmountBOs.stream()
                .collect(Collectors.groupingBy(reimburseAmountBO -> YearMonth.from(reimburseAmountBO.getHappenDate()),
                        CollectorsUtil.summingBigDecimal(ExpItemAmountBO::getAmount)));
    }

    @Override
    public Map<YearMonth, List<ExpItemAmountBO>> groupListDataByHappenDate(List<ExpItemAmountBO> reimburseAmountBOs) {
        return reimburseAmountBOs.stream()
                .collect(Collectors.groupingBy(reimburseAmountBO -> YearMonth.from(reimburseAmountBO.getHappenDate())));
    }

    @Override
    public BigDecimal getEmpQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        BigDecimal amount = quota.getBigDecimal("month" + reimAmountBO.getHappenDate().getMonthValue());
        BigDecimal releaseRatio = BigDecimal.ONE;
        // 按释放计算可用额度，当前控制为全局控制
        if (reimAmountBO.getIsByFreedRatio()) {
            AmountFreedService amountFreedService = new AmountFreedImpl();
            if ("1".equals(reimAmountBO.getCtrlMode())
                    && YearMonth.now().equals(reimAmountBO.getHappenDate())) {
                // 当日期为当前期间时，获取当前的释放率
                releaseRatio = amountFreedService.getHaveFreededAmount(reimAmountBO.getCompanyId(), reimAmountBO.getExpenseItemId());
            }

            if ("1".equals(reimAmountBO.getCtrlMode())
                    && reimAmountBO.getHappenDate().isAfter(YearMonth.now())
            ) {
                DynamicObject amountFeed = amountFreedService.getAmountFreed(reimAmountBO.getCompanyId(), reimAmountBO.getExpenseItemId());
                if (amountFeed != null && amountFeed.getBoolean("nextmonthfree")) {
                    // 下期立即释放, 当前控制为全局控制
                    releaseRatio = BigDecimal.ZERO;
                }
            }
        }

        return amount.multiply(releaseRatio);
    }

    @Override
    public BigDecimal getDeptQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {
        // The department quota is the raw month value, with no release ratio.
        return quota.getBigDecimal("month" + reimAmountBO.getHappenDate().getMonthValue());
    }

}
