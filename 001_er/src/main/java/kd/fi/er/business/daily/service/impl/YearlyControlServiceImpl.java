/*
 * Enforces a per-year reimbursement limit for one user or one department, within a company,
 * expense item and currency. validate and validateDeptReim group the claimed amounts by the year
 * of their happen date. For each year they compare the summed claim against that year's limit
 * minus the amount already reimbursed from January 1 to December 31. All the ByMonth lookups keep
 * only the year of their argument, so every month of a year yields the same figures. The result
 * describes the first exceeding year reached, or the last year checked when none exceeds.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.utils.ReimburseControlUtils;

public class YearlyControlServiceImpl implements ReimburseAmountControlService {

    private static final Log log = LogFactory.getLog(YearlyControlServiceImpl.class);

    @Override
    public ReimburseAmountControlResultBO validate(Long companyId, Long userId, Long expenseItemId, Long currencyId, List<ReimburseAmountBO> rawReimburseAmountBOs, List<Long> notInIds) {
        log.info(String.format("按年控制: 公司:%d, 用户:%d, 费用项目:%d, 币种:%d, 进行控制的费用项目信息:%s", companyId, userId, expenseItemId, currencyId, JSON.toJSONString(rawReimburseAmountBOs)));

        // Keys are calendar years, and each group holds at least one entry, which the get(0) below
        // relies on.
        Map<Integer, List<ReimburseAmountBO>> reimburseAmountByYears = rawReimburseAmountBOs.stream().collect(Collectors.groupingBy(obj -> obj.getHappenDate().getYear()));

        // The result stays null when the input list is empty, because the loop body never runs;
        // callers then receive null rather than a not-over result.
        ReimburseAmountControlResultBO result = null;
        for (Map.Entry<Integer, List<ReimburseAmountBO>> pair : reimburseAmountByYears.entrySet()) {
            List<ReimburseAmountBO> reimburseAmountBOs = pair.getValue();

            // Every entry in a group shares the year, so the first entry gives the same January 1
            // as any other. YearMonth.from turns it into January of that year for the lookups.
            LocalDate startHappenDate = LocalDate.of(reimburseAmountBOs.get(0).getHappenDate().getYear(), 1, 1);

            BigDecimal reimbursedAmount = this.getReimbursedAmountByMonth(companyId, userId, expenseItemId, currencyId, YearMonth.from(startHappenDate), notInIds);

            BigDecimal reimburseLimitAmount = this.getReimburseLimitAmountByMonth(companyId, userId, expenseItemId, currencyId, YearMonth.from(startHappenDate));

            // The ZERO fallback would only matter for an empty group, and groupingBy never creates
            // one.
            BigDecimal needReimburseAmount = reimburseAmountBOs.stream().map(reimburseAmountBO -> reimburseAmountBO.getAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);

            BigDecimal balanceAmount = reimburseLimitAmount.subtract(reimbursedAmount);

            // A new result is built for each year with over set to false. If no year exceeds, the
            // returned object therefore carries the limit and balance of the last year the loop
            // visited. The period label is always the whole-year text.
            result = new ReimburseAmountControlResultBO(false, reimburseLimitAmount, balanceAmount, currencyId, expenseItemId, ResManager.loadKDString("1-12月", "YearlyControlServiceImpl_0", "fi-er-business"), ReimburseControlUtils.getUserName(userId));

            // The claim is over only when the balance is strictly below it. For example, a limit
            // of 5000 minus 4200 reimbursed leaves 800: a claim of 900 fails, while a claim of 800
            // passes.
            if (balanceAmount.compareTo(needReimburseAmount) < 0) {
                result.setOver(true);
                // inTable is set only on this exceeding path, checked against the group's year. On
                // the passing path the constructed result leaves it untouched.
                result.setInTable(ReimburseAmountControlService.hasReimburseAmountData(companyId, userId, expenseItemId, currencyId, Year.of(startHappenDate.getYear())));
                // 按年进行控制时，由于上面已经进行了分组，因此这里如果存在超标则直接return，不再进行后面的计算与判断。
                break;
            } else {
                result.setOver(false);
            }
        }
        return result;
    }


    @Override
    public ReimburseAmountControlResultBO validateDeptReim(Long companyId, Long deptId, Long expenseItemId, Long currencyId, List<ReimburseAmountBO> rawReimburseAmountBOs, List<Long> notInIds) {
        log.info(String.format("部门额度按年控制: 公司:%d, 部门:%d, 费用项目:%d, 币种:%d, 进行控制的费用项目信息:%s", companyId, deptId, expenseItemId, currencyId, JSON.toJSONString(rawReimburseAmountBOs)));

        Map<Integer, List<ReimburseAmountBO>> reimburseAmountByYears = rawReimburseAmountBOs.stream().collect(Collectors.groupingBy(obj -> obj.getHappenDate().getYear()));

        ReimburseAmountControlResultBO result = null;
        for (Map.Entry<Integer, List<ReimburseAmountBO>> pair : reimburseAmountByYears.entrySet()) {
            List<ReimburseAmountBO> reimburseAmountBOs = pair.getValue();

            LocalDate startHappenDate = LocalDate.of(reimburseAmountBOs.get(0).getHappenDate().getYear(), 1, 1);

            BigDecimal reimbursedAmount = this.getDeptReimbursedAmountByMonth(companyId, deptId, expenseItemId, currencyId, YearMonth.from(startHappenDate), notInIds);

            BigDecimal reimburseLimitAmount = this.getDeptReimburseLimitAmountByMonth(companyId, deptId, expenseItemId, currencyId, YearMonth.from(startHappenDate));

            BigDecimal needReimburseAmount = reimburseAmountBOs.stream().map(reimburseAmountBO -> reimburseAmountBO.getAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);

            BigDecimal balanceAmount = reimburseLimitAmount.subtract(reimbursedAmount);

            result = new ReimburseAmountControlResultBO(false, reimburseLimitAmount, balanceAmount, currencyId, expenseItemId, ResManager.loadKDString("1-12月", "YearlyControlServiceImpl_0", "fi-er-business"), ReimburseControlUtils.getOrgName(deptId));

            if (balanceAmount.compareTo(needReimburseAmount) < 0) {
               // The department's limit data is checked for the exceeding year only.
               result.setInTable(ReimburseAmountControlService.hasDeptReimburseAmountData(companyId, deptId, expenseItemId, currencyId, Year.of(startHappenDate.getYear())));
                result.setOver(true);
                // 按年进行控制时，由于上面已经进行了分组，因此这里如果存在超标则直接return，不再进行后面的计算与判断。
                break;
            } else {
                result.setOver(false);
            }
        }
        return result;
    }


    @Override
    public BigDecimal getReimburseLimitAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        // Year.from drops the month, so every month of a year maps to the same yearly limit.
        BigDecimal reimburseLimitAmount = getReimbuseAmountLimitByYear(companyId, userId, expenseItemId, currencyId, Year.from(yearMonth));
        log.info(String.format("按年控制:公司:%d,用户:%d, 费用项目:%d, 币种:%d, 年月:%s, 当年总额度:%s", companyId, userId, expenseItemId, currencyId, yearMonth.toString(), reimburseLimitAmount));
        return reimburseLimitAmount;
    }


    @Override
    public BigDecimal getDeptReimburseLimitAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        BigDecimal reimburseLimitAmount = getDeptReimbuseAmountLimitByYear(companyId, deptId, expenseItemId, currencyId, Year.from(yearMonth));
        // The log records the requested month alongside the whole-year limit, which helps tie a
        // lookup back to the caller's input.
        log.info(String.format("按年控制:公司:%d,部门:%d, 费用项目:%d, 币种:%d, 年月:%s, 当年总额度:%s", companyId, deptId, expenseItemId, currencyId, yearMonth.toString(), reimburseLimitAmount));
        return reimburseLimitAmount;
    }

    @Override
    public BigDecimal getDeptReimbursedAmountByMonth(Long companyId, Long deptId, Long expenseItemId, Long currencyId, YearMonth yearMonth, List<Long> notInIds) {
        // The range always spans January 1 to December 31 of yearMonth's year, whatever month was
        // given.
        LocalDate startHappenDate = LocalDate.of(yearMonth.getYear(), 1, 1);
        LocalDate endHappenDate = LocalDate.of(yearMonth.getYear(), 12, 31);

        return getDeptReimbursedAmountBetween(companyId, deptId, expenseItemId, currencyId, startHappenDate, endHappenDate, notInIds);
    }

    @Override
    public BigDecimal getReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth, List<Long> notInIds) {
        // The same whole-year range is used for the user's reimbursed sum. notInIds is passed
        // through unchanged.
        LocalDate startHappenDate = LocalDate.of(yearMonth.getYear(), 1, 1);
        LocalDate endHappenDate = LocalDate.of(yearMonth.getYear(), 12, 31);

        BigDecimal reimbursedAmount = getUserReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, startHappenDate, endHappenDate, notInIds);

        return reimbursedAmount;
    }

    @Override
    public BigDecimal getAuditReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth) {
        // This uses the same whole-year range as the reimbursed lookups, but takes no notInIds.
        LocalDate startHappenDate = LocalDate.of(yearMonth.getYear(), 1, 1);
        LocalDate endHappenDate = LocalDate.of(yearMonth.getYear(), 12, 31);

        return getAuditReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, startHappenDate, endHappenDate);
    }

    @Override
    public Map<String, LocalDate> getReimburseBillHappenDatePeriod(YearMonth yearMonth) {
        // The whole-year bounds go under the keys start and end, the same keys the quarterly
        // implementation reads from getQuarterPeriod. Callers can therefore read either
        // implementation's map the same way.
        LocalDate beginDate = LocalDate.of(yearMonth.getYear(), 1, 1);
        LocalDate endDate = LocalDate.of(yearMonth.getYear(), 12, 31);
        Map<String, LocalDate> datePeriod = new HashMap<>(2);
        datePeriod.put("start", beginDate);
        datePeriod.put("end", endDate);
        return datePeriod;
    }
}
