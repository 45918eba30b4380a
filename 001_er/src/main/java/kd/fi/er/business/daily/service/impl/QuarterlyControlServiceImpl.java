/*
 * Enforces a per-quarter reimbursement limit for one user or one department, within a company,
 * expense item and currency. validate and validateDeptReim sum the claimed amounts by quarter. For
 * each quarter they compare that sum against the quarter's limit minus what has already been
 * reimbursed. The limit and reimbursed lookups go through the ByMonth methods, and those methods
 * widen any month to the whole quarter that contains it. The first exceeding quarter reached is
 * returned with its details; otherwise the result only says not over.
 */
package kd.fi.er.business.daily.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;

public class QuarterlyControlServiceImpl implements ReimburseAmountControlService {

    @Override
    public ReimburseAmountControlResultBO validate(Long companyId, Long userId, Long expenseItemId, Long currencyId, List<ReimburseAmountBO> reimburseAmountBOs, List<Long> notInIds) {
        QuarterlyControlServiceImpl.log.info(String.format("按季控制: 公司:%d, 用户:%d, 费用项目:%d, 币种:%d, 进行控制的费用项目信息:%s", companyId, userId, expenseItemId, currencyId, JSON.toJSONString(reimburseAmountBOs)));

        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        // The flag starts false, so an empty list, or a run where no quarter exceeds, returns this
        // same object with nothing else filled in.
        result.setOver(false);

        // 按每一季度汇总，不同季度分别进行控制。
        Map<YearMonth, BigDecimal> quarterReimburseAmountBO = reimburseAmountBOs.stream().collect(Collectors.groupingBy(reimburseAmountBO -> YearMonth.of(reimburseAmountBO.getHappenDate().getYear(), reimburseAmountBO.getHappenDate().getMonth().firstMonthOfQuarter()), CollectorsUtil.summingBigDecimal(ReimburseAmountBO::getAmount)));
        // Each grouping key is the first month of a quarter: a happen date in May or June becomes
        // April of that year, so both land in one bucket. The map from groupingBy keeps no date
        // order, so when several quarters exceed, which one is reported depends on iteration
        // order.
        for (Map.Entry<YearMonth, BigDecimal> quarterReimburseAmountBOEntry : quarterReimburseAmountBO.entrySet()) {
            YearMonth yearMonth = quarterReimburseAmountBOEntry.getKey();
            BigDecimal needReimburseAmount = quarterReimburseAmountBOEntry.getValue();

            // The lookup is passed the quarter's first month and notInIds, and it sums over the
            // whole quarter, not just that month.
            BigDecimal reimbursedAmount = this.getReimbursedAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth, notInIds);

            BigDecimal reimburseLimitAmount = this.getReimburseLimitAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth);

            // This is the room left in the quarter. For example, a limit of 1000 minus 700 already
            // reimbursed leaves 300: a claim of 400 fails, while a claim of exactly 300 passes,
            // because only a strictly smaller balance counts as over.
            BigDecimal balanceAmount = reimburseLimitAmount.subtract(reimbursedAmount);

            if (balanceAmount.compareTo(needReimburseAmount) < 0) {

                result.setOver(true);
                result.setBalanceAmount(balanceAmount);
                result.setTotalAmount(reimburseLimitAmount);
                result.setCurrencyId(currencyId);
                result.setExpenseItemId(expenseItemId);
                // The quarter number comes from the key's month: April gives (4+2)/3 = 2 and
                // October gives (10+2)/3 = 4. The localized pattern then formats it.
                result.setReimbursePeriod(String.format(ResManager.loadKDString("第%s季度", "QuarterlyControlServiceImpl_0", "fi-er-business"), (yearMonth.getMonthValue() + 2) / 3));
                result.setReimUserOrDeptName(ReimburseControlUtils.getUserName(userId));
                // Whether limit data exists is checked by the quarter's Year, not by the quarter
                // itself.
                result.setInTable(ReimburseAmountControlService.hasReimburseAmountData(companyId, userId, expenseItemId, currencyId, Year.of(yearMonth.getYear())));
                // Returning here stops at the first exceeding quarter, so the quarters after it
                // are never looked up.
                return result;
            }
        }

        return result;
    }

    @Override
    public ReimburseAmountControlResultBO validateDeptReim(Long companyId, Long deptId, Long expenseItemId, Long currencyId, List<ReimburseAmountBO> reimburseAmountBOs, List<Long> notInIds) {
        QuarterlyControlServiceImpl.log.info(String.format("部门额度按季控制: 公司:%d, 部门:%d, 费用项目:%d, 币种:%d, 进行控制的费用项目信息:%s", companyId, deptId, expenseItemId, currencyId, JSON.toJSONString(reimburseAmountBOs)));

        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        // This is the same per-quarter check as validate, but the reimbursed and limit lookups use
        // the department methods. The name shown comes from the organisation of deptId.
        result.setOver(false);

        // 按每一季度汇总，不同季度分别进行控制。
        Map<YearMonth, BigDecimal> quarterReimburseAmountBO = reimburseAmountBOs.stream().collect(Collectors.groupingBy(reimburseAmountBO -> YearMonth.of(reimburseAmountBO.getHappenDate().getYear(), reimburseAmountBO.getHappenDate().getMonth().firstMonthOfQuarter()), CollectorsUtil.summingBigDecimal(ReimburseAmountBO::getAmount)));
        for (Map.Entry<YearMonth, BigDecimal> quarterReimburseAmountBOEntry : quarterReimburseAmountBO.entrySet()) {
            YearMonth yearMonth = quarterReimburseAmountBOEntry.getKey();
            BigDecimal needReimburseAmount = quarterReimburseAmountBOEntry.getValue();

            BigDecimal reimbursedAmount = getDeptReimbursedAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth, notInIds);

            BigDecimal reimburseLimitAmount = getDeptReimburseLimitAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth);

            BigDecimal balanceAmount = reimburseLimitAmount.subtract(reimbursedAmount);

            if (balanceAmount.compareTo(needReimburseAmount) < 0) {
                result.setOver(true);
                result.setBalanceAmount(balanceAmount);
                result.setTotalAmount(reimburseLimitAmount);
                result.setCurrencyId(currencyId);
                result.setExpenseItemId(expenseItemId);
                result.setReimbursePeriod(String.format(ResManager.loadKDString("第%s季度", "QuarterlyControlServiceImpl_0", "fi-er-business"), (yearMonth.getMonthValue() + 2) / 3));
                result.setReimUserOrDeptName(ReimburseControlUtils.getOrgName(deptId));
                result.setInTable(ReimburseAmountControlService.hasDeptReimburseAmountData(companyId, deptId, expenseItemId, currencyId, Year.of(yearMonth.getYear())));
                return result;
            }
        }

        return result;
    }

    @Override
    public BigDecimal getReimburseLimitAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        // validate passes the first month of a quarter, so the month here only selects which
        // quarter's limit is fetched.
        return getReimburseQuarterlyAmountLimited(companyId, userId, expenseItemId, currencyId, yearMonth);
    }

    @Override
    public BigDecimal getDeptReimburseLimitAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        return getDeptReimburseQuarterlyAmountLimited(companyId, deptId, expenseItemId, currencyId, yearMonth);
    }

    @Override
    public BigDecimal getReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth, List<Long> notInIds) {
        // getQuarterPeriod returns the bounds of the quarter containing yearMonth under the keys
        // start and end, and the user's reimbursed sum is taken over that range.
        Map<String, LocalDate> quarterPeriod = ErCommonUtils.getQuarterPeriod(yearMonth);
        return getUserReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, quarterPeriod.get("start"), quarterPeriod.get("end"), notInIds);
    }

    @Override
    public BigDecimal getDeptReimbursedAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth yearMonth, List<Long> notInIds) {
        // This uses the same quarter range as the user version, but sums for the department.
        Map<String, LocalDate> quarterPeriod = ErCommonUtils.getQuarterPeriod(yearMonth);
        return getDeptReimbursedAmountBetween(companyId, deptId, expenseItemId, currencyId, quarterPeriod.get("start"), quarterPeriod.get("end"), notInIds);
    }

    @Override
    public BigDecimal getAuditReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        Map<String, LocalDate> quarterPeriod = ErCommonUtils.getQuarterPeriod(yearMonth);
        // This uses the same quarter range, but takes no notInIds, so nothing is passed on for
        // exclusion.
        return getAuditReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, quarterPeriod.get("start"), quarterPeriod.get("end"));
    }

    @Override
    public Map<String, LocalDate> getReimburseBillHappenDatePeriod(YearMonth yearMonth) {
        // The quarter bounds are returned unchanged, under the same start and end keys that the
        // yearly implementation builds by hand.
        return ErCommonUtils.getQuarterPeriod(yearMonth);
    }
}
