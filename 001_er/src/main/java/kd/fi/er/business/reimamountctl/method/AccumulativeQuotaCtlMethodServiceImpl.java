/*
 * Computes year-to-date quota control. The period and both groupings start at January 1 of the
 * happen year, and the groupings turn per-month data into running totals that restart at each new
 * year. The two quota methods read the "monthN" fields of a quota record and add up months from
 * January, so period, usage and quota cover the same year-to-date window. Which month counts as
 * the last one comes from the system clock when the happen date is in the current year, and is
 * fixed at 12 for any other year.
 */
package kd.fi.er.business.reimamountctl.method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.amount.control.AmountFreedService;
import kd.fi.er.business.amount.control.impl.AmountFreedImpl;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.CollectorsUtil;

public class AccumulativeQuotaCtlMethodServiceImpl implements QuotaCtlMethodService{

    @Override
    public Map<String, LocalDate> genHappenDatePeriod(QuotaAmountBO quotaAmountBO) {

        // A non-empty preset period wins and is returned as is; otherwise the range is built from
        // the happen month, and null is returned when neither is set.
        if (quotaAmountBO.getHappenDatePeriod() != null && quotaAmountBO.getHappenDatePeriod().size() > 0)
            // 统计特定日期范围
            return quotaAmountBO.getHappenDatePeriod();
        else if (quotaAmountBO.getHappenDate() != null) {
            YearMonth happenDate = quotaAmountBO.getHappenDate();
            LocalDate beginDate = LocalDate.of(happenDate.getYear(), 1, 1);
            // For the current year the range ends today, so usage after today is not counted; any
            // other year, past or future, is widened to December 31 below.
            LocalDate endDate = LocalDate.now();

            if (happenDate.getYear() != Year.now().getValue()) {
                // 如果业务日期不是本年
                 endDate = LocalDate.of(happenDate.getYear(), 12, 31);
            }

            Map<String, LocalDate> datePeriod = new HashMap<>(2);
            datePeriod.put("start", beginDate);
            datePeriod.put("end", endDate);
            return datePeriod;
        }

        return null;
    }

    @Override
    public Map<YearMonth, BigDecimal> groupAmountDataByHappendate(List<ExpItemAmountBO> expItemAmountBOS) {
        // Amounts are first summed per calendar month; months with no record get no key and so no
        // entry in the result.
        Map<YearMonth, BigDecimal> yearMonthBigDecimalMap = expItemAmountBOS.stream()
                .collect(Collectors.groupingBy(bo -> YearMonth.from(bo.getHappenDate()),
                        CollectorsUtil.summingBigDecimal(ExpItemAmountBO::getAmount)));


        List<YearMonth> sortedMonths = yearMonthBigDecimalMap.keySet().stream().sorted().collect(Collectors.toList());
        // An empty input list has no first month, so get(0) throws here.
        int runningYear = sortedMonths.get(0).getYear();
        BigDecimal runningAmount = BigDecimal.ZERO;
        HashMap<YearMonth, BigDecimal> yearMonthBigDecimalHashMap = new HashMap<>();
        for (int i=0; i< sortedMonths.size(); i++) {
            YearMonth key = sortedMonths.get(i);
            BigDecimal value = yearMonthBigDecimalMap.get(key);
            // Sorted order lets one pass keep a running total that resets when the year changes,
            // e.g. January 100 and March 50 of one year and February 30 of the next give January
            // 100, March 150, February 30.
            if (runningYear == key.getYear()) {
                runningAmount = runningAmount.add(value);
            } else {
                runningYear = key.getYear();
                runningAmount = value;
            }
            yearMonthBigDecimalHashMap.put(key,runningAmount);
        }

        return yearMonthBigDecimalHashMap;
    }

    @Override
    public Map<YearMonth, List<ExpItemAmountBO>> groupListDataByHappenDate(List<ExpItemAmountBO> expItemAmountBOS) {
        Map<YearMonth, List<ExpItemAmountBO>> itemsByMonth = expItemAmountBOS.stream()
                .collect(Collectors.groupingBy(bo -> YearMonth.from(bo.getHappenDate())));

        // 累计逻辑 先获取YearMonth的年，排序，  再根据第一个的年给一个判断值
        // 遍历所有YearMonth  第一个的年和其他的中的年一致，再累加，。。
        List<YearMonth> sortedMonths = itemsByMonth.keySet().stream().sorted().collect(Collectors.toList());
        // Same running pass as the amount grouping, but collecting the records themselves; an
        // empty list also throws at get(0).
        int runningYear = sortedMonths.get(0).getYear();
        List<ExpItemAmountBO> runningItems = new ArrayList<>();
        HashMap<YearMonth, List<ExpItemAmountBO>> cumulativeItemsByMonth = new HashMap<>();
        for (int i=0; i< sortedMonths.size(); i++) {
            YearMonth key = sortedMonths.get(i);
            List<ExpItemAmountBO> value = itemsByMonth.get(key);
                if (runningYear == key.getYear()) {
                    runningItems.addAll(value);
                } else {
                    runningYear = key.getYear();
                    // A fresh list on a year change keeps the previous year's snapshots from
                    // growing with the new year's records.
                    runningItems = new ArrayList<>(value);
                }
            // 每个月份保存截至当月的累计快照
            cumulativeItemsByMonth.put(key,new ArrayList<>(runningItems));
        }

        return cumulativeItemsByMonth;

    }

    /**
     * Standalone entry point that groups three sample records by January of their year and prints
     * the sums: 300 for the first year's two records and 300 for the next year's one.
     */
    public static void main(String[] args) {
        ReimburseAmountBO reimburseAmountBO1 = new ReimburseAmountBO();
        reimburseAmountBO1.setAmount(new BigDecimal("100"));
        reimburseAmountBO1.setHappenDate(LocalDate.of(2021, 1, 1));

        ReimburseAmountBO reimburseAmountBO2 = new ReimburseAmountBO();
        reimburseAmountBO2.setAmount(new BigDecimal("200"));
        reimburseAmountBO2.setHappenDate(LocalDate.of(2021, 6, 12));

        ReimburseAmountBO reimburseAmountBO3 = new ReimburseAmountBO();
        reimburseAmountBO3.setAmount(new BigDecimal("300"));
        reimburseAmountBO3.setHappenDate(LocalDate.of(2022, 5, 1));

        List<ReimburseAmountBO> reimburseAmountBOs = new ArrayList<>();
        reimburseAmountBOs.add(reimburseAmountBO1);
        reimburseAmountBOs.add(reimburseAmountBO2);
        reimburseAmountBOs.add(reimburseAmountBO3);


        Map<YearMonth, BigDecimal> collect = reimburseAmountBOs.stream()
                .collect(Collectors.groupingBy(reimburseAmountBO -> YearMonth.of(reimburseAmountBO.getHappenDate().getYear(), 1),
                        CollectorsUtil.summingBigDecimal(ReimburseAmountBO::getAmount)));

        System.out.println(collect);
    }


    @Override
    public BigDecimal getEmpQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {

        YearMonth yearMonth = reimAmountBO.getHappenDate();

        // The month count comes from today's date, not from the happen month: a happen date in the
        // current year uses the current month, any other year uses all 12 months.
        int monthValue = LocalDate.now().getMonthValue();
        if (yearMonth.getYear() != Year.now().getValue()) {
            // 如果业务日期不是本年
            monthValue = 12;
        }

        // 月累计值
        BigDecimal amount = BigDecimal.ZERO;
        // Months before the count are summed in full, and the last month is added below, scaled by
        // the release ratio; in April with ratio 0.5 and 100 per month the result is 300 + 50 =
        // 350.
        for (int i = 1; i < monthValue; i++) {
            amount = amount.add(quota.getBigDecimal("month" + i));
        }

        BigDecimal currMonthAmount = quota.getBigDecimal("month" + monthValue);
        BigDecimal releaseRatio = BigDecimal.ONE;
        // 按释放计算可用额度，当前控制为全局控制
        if (reimAmountBO.getIsByFreedRatio() && "1".equals(reimAmountBO.getCtrlMode())) {
            AmountFreedService amountFreedService = new AmountFreedImpl();
            releaseRatio = amountFreedService.getHaveFreededAmount(reimAmountBO.getCompanyId(), reimAmountBO.getExpenseItemId());

        }

        currMonthAmount = currMonthAmount.multiply(releaseRatio);

        return amount.add(currMonthAmount);
    }

    @Override
    public BigDecimal getDeptQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO) {

        YearMonth yearMonth = reimAmountBO.getHappenDate();

        int monthValue = LocalDate.now().getMonthValue();
        if (yearMonth.getYear() != Year.now().getValue()) {
            // 如果业务日期不是本年
            monthValue = 12;
        }

        // 月累计值
        BigDecimal amount = BigDecimal.ZERO;
        // Unlike the employee quota, the current month is inside the loop and no release ratio is
        // applied, so in April this sums month1 through month4.
        for (int i = 1; i <= monthValue; i++) {
            amount = amount.add(quota.getBigDecimal("month" + i));
        }

        return amount;
    }

}
