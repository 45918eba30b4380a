/*
 * Checks items against a per-month limit. Each month's requested total is compared on its own with
 * that month's limit minus the amount reimbursed between the month's first and last day. The first
 * short month fills the result and ends the check. There is no running total across months.
 * Employee limit lookups consult the optional AmountFreedService, and department lookups do not.
 */
package kd.fi.er.business.daily.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.amount.control.AmountFreedService;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ReimburseControlUtils;

/**
 * Applies the reimbursement limit per calendar month. Items are summed by the month of their
 * happen date, and each month is checked against that month's limit minus what has already been
 * reimbursed in the month. The employee limit of the current month is scaled by the released
 * ratio, and a later month has no limit yet when its quota is released only in that month.
 */
public class MonthlyControlServiceImpl implements ReimburseAmountControlService {

    /**
     * Optional; while it is unset, neither the released ratio nor the next-month rule is applied.
     */
    private AmountFreedService amountFreedService;

    public void setAmountFreedService(AmountFreedService amountFreedService) {
        this.amountFreedService = amountFreedService;
    }

    @Override
    public ReimburseAmountControlResultBO validate(Long companyId, Long userId, Long expenseItemId, Long currencyId, List<ReimburseAmountBO> reimburseAmountBOs, List<Long> notInIds) {
        MonthlyControlServiceImpl.log.info(String.format("按月控制: 公司:%d, 用户:%d, 费用项目:%d, 币种:%d, 进行控制的费用项目信息:%s", companyId, userId, expenseItemId, currencyId, JSON.toJSONString(reimburseAmountBOs)));
        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        result.setOver(false);
        // Months come in ascending order, so the earliest short month is the one reported.
        for (Map.Entry<YearMonth, BigDecimal> entry : sumByMonth(reimburseAmountBOs).entrySet()) {
            YearMonth yearMonth = entry.getKey();
            BigDecimal reimbursedAmount = getReimbursedAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth, notInIds);
            BigDecimal reimburseLimitAmount = getReimburseLimitAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth);
            BigDecimal balanceAmount = reimburseLimitAmount.subtract(reimbursedAmount);
            // Compared with that month's own sum only; a balance equal to the request passes.
            if (balanceAmount.compareTo(entry.getValue()) < 0) {
                fillOver(result, reimburseLimitAmount, balanceAmount, currencyId, expenseItemId, yearMonth);
                result.setReimUserOrDeptName(ReimburseControlUtils.getUserName(userId));
                result.setInTable(ReimburseAmountControlService.hasReimburseAmountData(companyId, userId, expenseItemId, currencyId, Year.of(yearMonth.getYear())));
                return result;
            }
        }
        // Reached when all months fit or the list is empty.
        return result;
    }

    /**
     * Same per-month walk as validate, with department limits, department reimbursed totals and
     * the department name.
     */
    @Override
    public ReimburseAmountControlResultBO validateDeptReim(Long companyId, Long deptId, Long expenseItemId, Long currencyId, List<ReimburseAmountBO> reimburseAmountBOs, List<Long> notInIds) {
        MonthlyControlServiceImpl.log.info(String.format("部门额度按月控制: 公司:%d, 部门:%d, 费用项目:%d, 币种:%d, 进行控制的费用项目信息:%s", companyId, deptId, expenseItemId, currencyId, JSON.toJSONString(reimburseAmountBOs)));
        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        result.setOver(false);
        for (Map.Entry<YearMonth, BigDecimal> entry : sumByMonth(reimburseAmountBOs).entrySet()) {
            YearMonth yearMonth = entry.getKey();
            BigDecimal reimbursedAmount = getDeptReimbursedAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth, notInIds);
            BigDecimal reimburseLimitAmount = getDeptReimburseLimitAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth);
            BigDecimal balanceAmount = reimburseLimitAmount.subtract(reimbursedAmount);
            if (balanceAmount.compareTo(entry.getValue()) < 0) {
                fillOver(result, reimburseLimitAmount, balanceAmount, currencyId, expenseItemId, yearMonth);
                result.setReimUserOrDeptName(ReimburseControlUtils.getOrgName(deptId));
                result.setInTable(ReimburseAmountControlService.hasDeptReimburseAmountData(companyId, deptId, expenseItemId, currencyId, Year.of(yearMonth.getYear())));
                return result;
            }
        }
        return result;
    }

    /**
     * 当月报销标准：当前期间按已释放比例，下期额度在下期才释放时以后的期间为0
     */
    @Override
    public BigDecimal getReimburseLimitAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        // Picks the requested month out of that year's monthly limits.
        BigDecimal amount = getReimburseMonthlyAmountLimited(companyId, userId, expenseItemId, currencyId, Year.of(yearMonth.getYear())).get(yearMonth.getMonth());
        if (amountFreedService != null) {
            YearMonth now = YearMonth.now();
            // In the current month the limit is scaled by the released fraction: a limit of 1000
            // with freedratio 30 gives 300.0000.
            if (now.equals(yearMonth)) {
                amount = amount.multiply(amountFreedService.getHaveFreededAmount(companyId, expenseItemId));
            } else if (yearMonth.isAfter(now)) {
                DynamicObject amountFreed = amountFreedService.getAmountFreed(companyId, expenseItemId);
                if (amountFreed != null && amountFreed.getBoolean("nextmonthfree")) {
                    amount = BigDecimal.ZERO;
                }
            }
        }
        log.info(String.format("按月控制:公司:%d,用户:%d, 费用项目:%d, 币种:%d, 年月:%s, 当月额度:%s", companyId, userId, expenseItemId, currencyId, yearMonth, amount));
        return amount;
    }

    @Override
    public BigDecimal getDeptReimburseLimitAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        // Department limits take the month's figure with no release scaling.
        return getDeptReimburseMonthlyAmountLimited(companyId, deptId, expenseItemId, currencyId, Year.of(yearMonth.getYear())).get(yearMonth.getMonth());
    }

    @Override
    public BigDecimal getReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth, List<Long> notInIds) {
        // Counts only bills of the same month, from its first to its last day.
        return getUserReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, yearMonth.atDay(1), yearMonth.atEndOfMonth(), notInIds);
    }

    @Override
    public BigDecimal getDeptReimbursedAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth yearMonth, List<Long> notInIds) {
        return getDeptReimbursedAmountBetween(companyId, deptId, expenseItemId, currencyId, yearMonth.atDay(1), yearMonth.atEndOfMonth(), notInIds);
    }

    @Override
    public BigDecimal getAuditReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        // Audited amounts use the same single-month window.
        return getAuditReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, yearMonth.atDay(1), yearMonth.atEndOfMonth());
    }

    @Override
    public Map<String, LocalDate> getReimburseBillHappenDatePeriod(YearMonth yearMonth) {
        Map<String, LocalDate> datePeriod = new HashMap<>(2);
        // The start and end keys span exactly the one month.
        datePeriod.put("start", yearMonth.atDay(1));
        datePeriod.put("end", yearMonth.atEndOfMonth());
        return datePeriod;
    }

    private static Map<YearMonth, BigDecimal> sumByMonth(List<ReimburseAmountBO> reimburseAmountBOs) {
        // Groups amounts by year-month into a TreeMap so months are visited in ascending order.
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
        // Period text names the single month, for example 3月.
        result.setReimbursePeriod(String.format(ResManager.loadKDString("%s月", "MonthlyControlServiceImpl_0", "fi-er-business"), yearMonth.getMonthValue()));
    }
}
