/*
 * Checks reimbursement items against a limit that accumulates from January. validate and
 * validateDeptReim group the items by month in ascending order and keep a running total of the
 * requested amounts that restarts at each new year. They compare that total with the accumulated
 * limit minus what has been reimbursed since January 1. The first month whose balance is too small
 * fills the result and stops the loop. Monthly limits, reimbursed totals and the log come from the
 * ReimburseAmountControlService interface.
 */
package kd.fi.er.business.daily.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.amount.control.AmountFreedService;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ReimburseControlUtils;

/**
 * Applies the limit accumulated within a year (累计额度): the limit of a month is the sum of the
 * monthly limits from January to that month, and the amount used is what has been reimbursed from
 * January 1 to the end of that month. Items are checked month by month in date order, each month
 * with everything needed from January of its year up to it. The employee limit of the current
 * month counts only its released ratio.
 */
public class AccumulateControlServiceImpl implements ReimburseAmountControlService {

    /**
     * Optional; while it is unset, the current month's employee limit is used in full.
     */
    private AmountFreedService amountFreedService;

    public void setAmountFreedService(AmountFreedService amountFreedService) {
        this.amountFreedService = amountFreedService;
    }

    /**
     * Returns a result that is not over when every month fits or the item list is empty; otherwise
     * it describes the first month that is short.
     */
    @Override
    public ReimburseAmountControlResultBO validate(Long companyId, Long userId, Long expenseItemId, Long currencyId, List<ReimburseAmountBO> reimburseAmountBOs, List<Long> notInIds) {
        AccumulateControlServiceImpl.log.info(String.format("累计控制: 公司:%d, 用户:%d, 费用项目:%d, 币种:%d, 进行控制的费用项目信息:%s", companyId, userId, expenseItemId, currencyId, JSON.toJSONString(reimburseAmountBOs)));
        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        result.setOver(false);
        BigDecimal needReimburseAmount = BigDecimal.ZERO;
        int year = -1;
        for (Map.Entry<YearMonth, BigDecimal> entry : sumByMonth(reimburseAmountBOs).entrySet()) {
            YearMonth yearMonth = entry.getKey();
            // The request total restarts per year because limits and reimbursed amounts both
            // accumulate from January 1 of their own year; without the reset, December items would
            // count against the next January.
            if (yearMonth.getYear() != year) {
                year = yearMonth.getYear();
                needReimburseAmount = BigDecimal.ZERO;
            }
            // The request must be cumulative because the limit and the reimbursed amount are
            // cumulative: with 300 requested in January and 200 in March, March is checked for 500
            // against the January to March limit minus everything reimbursed up to the end of
            // March.
            needReimburseAmount = needReimburseAmount.add(entry.getValue());
            BigDecimal reimbursedAmount = getReimbursedAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth, notInIds);
            BigDecimal reimburseLimitAmount = getReimburseLimitAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth);
            BigDecimal balanceAmount = reimburseLimitAmount.subtract(reimbursedAmount);
            // Over only when the balance is strictly below the request; a balance of 500 against a
            // request of 500 passes.
            if (balanceAmount.compareTo(needReimburseAmount) < 0) {
                fillOver(result, reimburseLimitAmount, balanceAmount, currencyId, expenseItemId, yearMonth);
                result.setReimUserOrDeptName(ReimburseControlUtils.getUserName(userId));
                // Records whether limit data exists for that company, user, item and currency in
                // the failing year.
                result.setInTable(ReimburseAmountControlService.hasReimburseAmountData(companyId, userId, expenseItemId, currencyId, Year.of(yearMonth.getYear())));
                return result;
            }
        }
        return result;
    }

    /**
     * Walks the months the same way as validate, but uses department limits, department reimbursed
     * totals and the department's name.
     */
    @Override
    public ReimburseAmountControlResultBO validateDeptReim(Long companyId, Long deptId, Long expenseItemId, Long currencyId, List<ReimburseAmountBO> reimburseAmountBOs, List<Long> notInIds) {
        AccumulateControlServiceImpl.log.info(String.format("部门额度累计控制: 公司:%d, 部门:%d, 费用项目:%d, 币种:%d, 进行控制的费用项目信息:%s", companyId, deptId, expenseItemId, currencyId, JSON.toJSONString(reimburseAmountBOs)));
        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        result.setOver(false);
        BigDecimal needReimburseAmount = BigDecimal.ZERO;
        int year = -1;
        for (Map.Entry<YearMonth, BigDecimal> entry : sumByMonth(reimburseAmountBOs).entrySet()) {
            YearMonth yearMonth = entry.getKey();
            if (yearMonth.getYear() != year) {
                year = yearMonth.getYear();
                needReimburseAmount = BigDecimal.ZERO;
            }
            needReimburseAmount = needReimburseAmount.add(entry.getValue());
            BigDecimal reimbursedAmount = getDeptReimbursedAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth, notInIds);
            BigDecimal reimburseLimitAmount = getDeptReimburseLimitAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth);
            BigDecimal balanceAmount = reimburseLimitAmount.subtract(reimbursedAmount);
            if (balanceAmount.compareTo(needReimburseAmount) < 0) {
                fillOver(result, reimburseLimitAmount, balanceAmount, currencyId, expenseItemId, yearMonth);
                result.setReimUserOrDeptName(ReimburseControlUtils.getOrgName(deptId));
                result.setInTable(ReimburseAmountControlService.hasDeptReimburseAmountData(companyId, deptId, expenseItemId, currencyId, Year.of(yearMonth.getYear())));
                return result;
            }
        }
        return result;
    }

    @Override
    public BigDecimal getReimburseLimitAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        // Adds the monthly limits from January through the requested month. With 1000 per month,
        // March gives 3000; if March is also the current month and the released ratio is 0.5000,
        // it gives 2500.
        Map<Month, BigDecimal> monthly = getReimburseMonthlyAmountLimited(companyId, userId, expenseItemId, currencyId, Year.of(yearMonth.getYear()));
        BigDecimal amount = BigDecimal.ZERO;
        for (int month = 1; month <= yearMonth.getMonthValue(); month++) {
            BigDecimal monthAmount = monthly.get(Month.of(month));
            // Scales only the last month of the sum, and only when that month is the current
            // calendar month; earlier months count in full.
            if (amountFreedService != null && month == yearMonth.getMonthValue() && YearMonth.now().equals(yearMonth)) {
                monthAmount = monthAmount.multiply(amountFreedService.getHaveFreededAmount(companyId, expenseItemId));
            }
            amount = amount.add(monthAmount);
        }
        log.info(String.format("累计控制:公司:%d,用户:%d, 费用项目:%d, 币种:%d, 年月:%s, 累计额度:%s", companyId, userId, expenseItemId, currencyId, yearMonth, amount));
        return amount;
    }

    @Override
    public BigDecimal getDeptReimburseLimitAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        // Same January-to-month sum as for employees, with no release scaling.
        Map<Month, BigDecimal> monthly = getDeptReimburseMonthlyAmountLimited(companyId, deptId, expenseItemId, currencyId, Year.of(yearMonth.getYear()));
        BigDecimal amount = BigDecimal.ZERO;
        for (int month = 1; month <= yearMonth.getMonthValue(); month++) {
            amount = amount.add(monthly.get(Month.of(month)));
        }
        return amount;
    }

    @Override
    public BigDecimal getReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth, List<Long> notInIds) {
        // Window runs from January 1 of the year to the last day of the month, matching the
        // accumulated limit.
        return getUserReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, LocalDate.of(yearMonth.getYear(), 1, 1), yearMonth.atEndOfMonth(), notInIds);
    }

    @Override
    public BigDecimal getDeptReimbursedAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth yearMonth, List<Long> notInIds) {
        return getDeptReimbursedAmountBetween(companyId, deptId, expenseItemId, currencyId, LocalDate.of(yearMonth.getYear(), 1, 1), yearMonth.atEndOfMonth(), notInIds);
    }

    @Override
    public BigDecimal getAuditReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        // Audited amounts use the same January-to-month window.
        return getAuditReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, LocalDate.of(yearMonth.getYear(), 1, 1), yearMonth.atEndOfMonth());
    }

    @Override
    public Map<String, LocalDate> getReimburseBillHappenDatePeriod(YearMonth yearMonth) {
        // Keys start and end bound the bill happen dates by the same window; for March, from the
        // first of January to the last of March.
        Map<String, LocalDate> datePeriod = new HashMap<>(2);
        datePeriod.put("start", LocalDate.of(yearMonth.getYear(), 1, 1));
        datePeriod.put("end", yearMonth.atEndOfMonth());
        return datePeriod;
    }

    private static Map<YearMonth, BigDecimal> sumByMonth(List<ReimburseAmountBO> reimburseAmountBOs) {
        // TreeMap keeps months ascending, which the running total depends on; amounts within one
        // month are summed.
        return reimburseAmountBOs.stream().collect(Collectors.groupingBy(reimburseAmountBO -> YearMonth.from(reimburseAmountBO.getHappenDate()),
                TreeMap::new, CollectorsUtil.summingBigDecimal(ReimburseAmountBO::getAmount)));
    }

    private static void fillOver(ReimburseAmountControlResultBO result, BigDecimal reimburseLimitAmount, BigDecimal balanceAmount,
                                 Long currencyId, Long expenseItemId, YearMonth yearMonth) {
        result.setOver(true);
        result.setBalanceAmount(balanceAmount);
        result.setTotalAmount(reimburseLimitAmount);
        result.setCurrencyId(currencyId);
        result.setExpenseItemId(expenseItemId);
        // Period text covers months 1 through the failing month, for example 1-3月 for March.
        result.setReimbursePeriod(String.format(ResManager.loadKDString("1-%s月", "AccumulateControlServiceImpl_0", "fi-er-business"), yearMonth.getMonthValue()));
    }
}
