/*
 * Defines the reimbursement-standard control contract, with shared defaults and static helpers
 * that read limits and add up used amounts. Limits come from rows whose auditstatus is '1': per
 * employee from er_reimburseamount, or per department from er_dept_reimctl. They can be read as
 * month, quarter or year totals. Used amounts come from er_dailyreimbursebill, filtered by expense
 * item, a configured date field, bill status, person or department scope and control currency, and
 * are added to amounts from extension tables and an extension hook. The balance defaults subtract
 * used from limit and floor at zero. Summed queries share a per-thread cache that is reset when
 * the trace changes, and controlServiceMap picks the implementation for each control method.
 */
package kd.fi.er.business.daily.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.amount.control.impl.AmountFreedImpl;
import kd.fi.er.business.cache.TraceCache;
import kd.fi.er.business.daily.amount.service.util.DailyAmountUtils;
import kd.fi.er.business.daily.service.impl.AccumulateControlServiceImpl;
import kd.fi.er.business.daily.service.impl.MonthlyControlServiceImpl;
import kd.fi.er.business.daily.service.impl.QuarterlyControlServiceImpl;
import kd.fi.er.business.daily.service.impl.YearlyControlServiceImpl;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant;
import kd.fi.er.common.reimctl.ReimburseControlCurrency;
import kd.fi.er.model.WrappedObject;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销标准控制服务
 *
 */
public interface ReimburseAmountControlService {

    /**
     * Fields in an interface are implicitly public static final, so this one logger is shared by
     * every implementation and by the static helpers below.
     */
    Log log = LogFactory.getLog(ReimburseAmountControlService.class);

    /**
     * 参与报销标准控制的单据状态
     */
    List<String> BILL_STATUS_WITH_REIMBURSE = Collections.unmodifiableList(
            Arrays.asList(
                    "B",
                    "C",
                    "E",
                    "F",
                    "G",
                    "I"
            )
    );

    /**
     * 参与报销标准控制的单据状态, 已审核
     */
    List<String> BILL_STATUS_WITH_REIMBURSE_AUDIT = Collections.unmodifiableList(
            Arrays.asList(
                    "E",
                    "F",
                    "G",
                    "I"
            )
    );

    /**
     * 报销中的单据状态
     */
    List<String> STATUS_IN_REIMBURSE = Collections.unmodifiableList(
            Arrays.asList(
                    "B",
                    "C"
            )
    );

    /**
     * 月份
     */
    List<String> MONTHS = Collections.unmodifiableList(
            Arrays.asList(
                    "month1", "month2", "month3", "month4", "month5", "month6", "month7", "month8", "month9", "month10", "month11", "month12"
            )
    );

    /**
     * 统计已使用的额度时, 使用本次trace产生的threadLocal缓存
     */
    ThreadLocal<TraceCache<String, BigDecimal>> reimburseAmountInDailyReimburseBillTL =
            ThreadLocal.withInitial(TraceCache::new);


    /**
     * 根据 管控方式获取对应的实现类
     */
    Map<ErExpenseItemConstant.ReimburseAmountCtlMethod, ReimburseAmountControlService> controlServiceMap = init();

    /**
     * 初始化 管控实现
     *
     * @return Map 控制方式
     */
    static Map<ErExpenseItemConstant.ReimburseAmountCtlMethod, ReimburseAmountControlService> init() {
        // Built once when the interface is initialized, and each of the four control methods maps
        // to a single instance. Every caller that looks up a method therefore gets that same
        // object.
        Map<ErExpenseItemConstant.ReimburseAmountCtlMethod, ReimburseAmountControlService> controlMap = new HashMap<>(3);
        // One freed-amount service is created and handed to both the accumulative and the monthly
        // implementations. The yearly and quarterly implementations are registered without one
        // being set here.
        AmountFreedImpl amountFreedService = new AmountFreedImpl();
        AccumulateControlServiceImpl accumulateControlService = new AccumulateControlServiceImpl();
        accumulateControlService.setAmountFreedService(amountFreedService);
        controlMap.put(ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative, accumulateControlService);
        MonthlyControlServiceImpl monthlyControlService = new MonthlyControlServiceImpl();
        monthlyControlService.setAmountFreedService(amountFreedService);
        controlMap.put(ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly, monthlyControlService);
        controlMap.put(ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly, new YearlyControlServiceImpl());
        controlMap.put(ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly, new QuarterlyControlServiceImpl());
        // The returned map is read-only, so a new control method needs its entry added inside this
        // method; a later put on controlServiceMap would throw.
        return Collections.unmodifiableMap(controlMap);
    }


    /**
     * 校验报销单是否符合报销标准
     * <p>
     *
     * @param companyId    公司内码
     * @param userId       报销人
     * @param expenseItemId 费用项目内码
     * @param currencyId   币种内码
     * @param bills        包含报销人员、申请日期等信息
     * @param notInIds     不判断的业务单据id
     * @return ReimburseAmountControlResultBO：控制结果
     */
    @Deprecated
    ReimburseAmountControlResultBO validate(Long companyId,
                                            Long userId,
                                            Long expenseItemId,
                                            Long currencyId,
                                            List<ReimburseAmountBO> bills,
                                            List<Long> notInIds);
    /**
     * 校验报销单是否符合报销标准
     * <p>
     *
     * @param companyId     公司内码
     * @param reimbursetDeptId 报销部门
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param bills         包含报销人员、申请日期等信息
     * @param notInIds      不判断的业务单据id
     * @return ReimburseAmountControlResultBO：控制结果
     */
    @Deprecated
    ReimburseAmountControlResultBO validateDeptReim(Long companyId,
                                                    Long reimbursetDeptId,
                                                    Long expenseItemId,
                                                    Long currencyId,
                                                    List<ReimburseAmountBO> bills,
                                                    List<Long> notInIds);

    /**
     * 根据期间获取报销时间范围
     *
     * @param yearMonth 期间
     * @return 开始和结束日期
     */
    Map<String, LocalDate> getReimburseBillHappenDatePeriod(YearMonth yearMonth);

    /**
     * 获取指定期间的报销标准（不查询已使用额度）
     *
     * @param companyId     公司内码
     * @param userId        人员内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param yearMonth     期间
     * @return 报销标准
     */
    BigDecimal getReimburseLimitAmountByMonth(Long companyId,
                                              Long userId,
                                              Long expenseItemId,
                                              Long currencyId,
                                              YearMonth yearMonth);

    /**
     * 获取指定期间的报销标准（不查询已使用额度）
     *
     * @param companyId     公司内码
     * @param deptId        部门内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param yearMonth     期间
     * @return 报销标准
     */
    BigDecimal getDeptReimburseLimitAmountByMonth(Long companyId,
                                                  Long deptId,
                                                  Long expenseItemId,
                                                  Long currencyId,
                                                  YearMonth yearMonth);

    /**
     * 获取指定期间已使用的报销额度
     */
    BigDecimal getReimbursedAmountByMonth(Long companyId,
                                          Long userId,
                                          Long expenseItemId,
                                          Long currencyId,
                                          YearMonth yearMonth,
                                          List<Long> notInIds);

    /**
     * 获取指定公司、部门、费用项目、币别、期间下已使用的报销额度
     *
     * @param companyId     公司内码
     * @param deptId        部门内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param yearMonth     期间
     * @param notInIds      不获取的表单内码
     * @return 已使用的报销额度
     */
    BigDecimal getDeptReimbursedAmountByMonth(Long companyId,
                                              Long deptId,
                                              Long expenseItemId,
                                              Long currencyId,
                                              YearMonth yearMonth,
                                              List<Long> notInIds);

    /**
     * 获取每月报销标准
     *
     * 根据账套、报销人、费用项目、币别等信息，以及给定的年份，返回包含按月（从一月到十二月）分组的报销标准的映射。
     * 每个月份的报销标准是从数据库中查询获得的，如果未查询到数据，则使用默认值（如：BigDecimal.ZERO）
     *
     * @param companyId 账套
     * @param userId 报销人
     * @param expenseItemId 费用项目
     * @param currencyId 币别
     * @param year 要查询的年份
     * @return 包含每个月报销标准的映射
     */
    default Map<Month, BigDecimal> getReimburseMonthlyAmountLimited(Long companyId, Long userId, Long expenseItemId, Long currencyId, Year year) {
        // Delegates to the static employee loader below, so callers without an instance reach the
        // same logic while implementations can still override this default.
        return getEmployeeReimburseControlAmountMonthly(companyId, userId, expenseItemId, currencyId, year);
    }

    /**
     * 获取每月报销标准
     *
     * 根据账套、报销人、费用项目、币别等信息，以及给定的年份，返回包含按月（从一月到十二月）分组的报销标准的映射。
     * 每个月份的报销标准是从数据库中查询获得的，如果未查询到数据，则使用默认值（如：BigDecimal.ZERO）
     *
     * @param companyId 账套
     * @param userId 报销人
     * @param expenseItemId 费用项目
     * @param currencyId 币别
     * @param year 要查询的年份
     * @return 包含每个月报销标准的映射
     */
    static Map<Month, BigDecimal> getEmployeeReimburseControlAmountMonthly(Long companyId, Long userId, Long expenseItemId, Long currencyId, Year year) {
        // 要获取的月份
        Map<Month, BigDecimal> reimburseLimitAmounts = new EnumMap<>(Month.class);

        // 初始化每个月的报销标准为0
        Arrays.stream(Month.values()).forEach(month -> reimburseLimitAmounts.put(month, new BigDecimal("0")));

        // 查询并获取报销标准
        QFilter qFilter = QFilter.of("company=? and employee=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'",
                companyId, userId, expenseItemId, currencyId, String.valueOf(year.getValue()));
        // Loads at most one row from the cache. The row must match company, employee, expense
        // item, currency and the year as text, with auditstatus '1', and only the twelve columns
        // named in MONTHS are selected.
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_reimburseamount", StringUtils.join(MONTHS, ","), new QFilter[]{qFilter});

        // With no matching row every month keeps the zero set above, so the caller still gets
        // twelve entries.
        if (reimburseAmountDO != null) {
            // 填充每个月的实际报销标准
            for (int i = 0; i < 12; i++) {
                // Index i pairs MONTHS.get(i) with Month.of(i + 1): i = 0 reads month1 into
                // JANUARY and i = 11 reads month12 into DECEMBER. MONTHS must therefore stay in
                // calendar order.
                BigDecimal amount = reimburseAmountDO.getBigDecimal(MONTHS.get(i));
                // An empty month column counts as a zero limit rather than leaving null in the
                // map.
                amount = amount == null ? BigDecimal.ZERO : amount;
                reimburseLimitAmounts.put(Month.of(i + 1), amount);
            }
        }

        // The EnumMap iterates in calendar order from JANUARY to DECEMBER.
        return reimburseLimitAmounts;
    }



    /**
     * 获取每月报销标准
     *
     * 根据账套、部门、费用项目、币别等信息，以及给定的年份，返回包含按月（从一月到十二月）分组的报销标准的映射。
     * 每个月份的报销标准是从数据库中查询获得的，如果未查询到数据，则使用默认值（如：BigDecimal.ZERO）
     *
     * @param companyId 账套
     * @param deptId  部门
     * @param expenseItemId 费用项目
     * @param currencyId 币别
     * @param year 要查询的年份
     * @return 包含每个月报销标准的映射
     */
    default Map<Month, BigDecimal> getDeptReimburseMonthlyAmountLimited(Long companyId, Long deptId, Long expenseItemId, Long currencyId, Year year) {
        // Delegates to the static department loader so the default and the static path share one
        // implementation.
        return getDeptReimburseControlAmountMonthly(companyId, deptId , expenseItemId, currencyId, year);
    }

    /**
     * 获取每月报销标准
     *
     * 根据账套、部门、费用项目、币别等信息，以及给定的年份，返回包含按月（从一月到十二月）分组的报销标准的映射。
     * 每个月份的报销标准是从数据库中查询获得的，如果未查询到数据，则使用默认值（如：BigDecimal.ZERO）
     *
     * @param companyId 账套
     * @param deptId  部门
     * @param expenseItemId 费用项目
     * @param currencyId 币别
     * @param year 要查询的年份
     * @return 包含每个月报销标准的映射
     */
    static Map<Month, BigDecimal> getDeptReimburseControlAmountMonthly(Long companyId, Long deptId, Long expenseItemId, Long currencyId, Year year) {
        // 要获取的月份
        Map<Month, BigDecimal> reimburseLimitAmounts = new EnumMap<>(Month.class);

        //初始化每个月的报销标准为0
        Arrays.stream(Month.values()).forEach(month -> reimburseLimitAmounts.put(month, BigDecimal.ZERO));

        // 查询并获取报销标准
        QFilter qFilter = QFilter.of("dept=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'",
                deptId, expenseItemId, currencyId, String.valueOf(year.getValue()));
        // Same shape as the employee loader, but it reads er_dept_reimctl and filters by
        // department instead of company and employee. companyId is accepted but plays no part in
        // the filter.
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_dept_reimctl",
                StringUtils.join(MONTHS, ","), new QFilter[]{qFilter});

        // No row means all twelve months stay at BigDecimal.ZERO.
        if (reimburseAmountDO != null) {
            // 填充每个月的实际报销标准
            for (int i = 0; i < 12; i++) {
                BigDecimal amount = reimburseAmountDO.getBigDecimal(MONTHS.get(i));
                amount = amount == null ? BigDecimal.ZERO : amount;
                // As in the employee loader, index i fills Month.of(i + 1) from MONTHS.get(i),
                // with null columns becoming zero.
                reimburseLimitAmounts.put(Month.of(i + 1), amount);
            }
        }
        return reimburseLimitAmounts;
    }

    /**
     * 按年控制时，查询指定年份内最高报销额度
     *
     * @param companyId     公司内码
     * @param userId        人员内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param year          年份
     * @return 指定年份内的最高报销额度
     */
    default BigDecimal getReimbuseAmountLimitByYear(Long companyId,
                                                    Long userId,
                                                    Long expenseItemId,
                                                    Long currencyId,
                                                    Year year) {
        // Starts at zero so that a missing row gives a zero limit instead of null.
        BigDecimal totalAmount = BigDecimal.ZERO;

        QFilter qFilter = QFilter.of("company=? and employee=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'",
                companyId, userId, expenseItemId, currencyId, String.valueOf(year.getValue()));
        // Only totalamount is selected, so the yearly limit is that single column and not a sum of
        // the month columns.
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_reimburseamount", "totalamount", new QFilter[]{qFilter});
        if (reimburseAmountDO == null) {
            // The log records every key of the lookup so that a zero yearly limit can be traced to
            // a missing row.
            log.info(String.format("按年控制:公司:%d,用户:%d, 费用项目:%d, 币种:%d, 年:%s, 未找到额度, 将返回额度为0",
                    companyId, userId, expenseItemId, currencyId, year));
        } else {
            totalAmount = reimburseAmountDO.getBigDecimal("totalamount");
        }

        return totalAmount;
    }

    /**
     * 按年控制时，查询指定年份内最高报销额度
     *
     * @param companyId     公司内码
     * @param deptId        部门内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param year          年份
     * @return 指定年份内的最高报销额度
     */
    default BigDecimal getDeptReimbuseAmountLimitByYear(Long companyId,
                                                    Long deptId,
                                                    Long expenseItemId,
                                                    Long currencyId,
                                                    Year year) {
        BigDecimal totalAmount = BigDecimal.ZERO;

        // Only department, expense item, currency, year and auditstatus '1' select the row;
        // companyId is used only in the log text below.
        QFilter qFilter = QFilter.of("dept=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'",
                deptId, expenseItemId, currencyId, String.valueOf(year.getValue()));
        // Reads the department table's own totalamount column as the yearly limit.
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_dept_reimctl", "totalamount", new QFilter[]{qFilter});
        if (reimburseAmountDO == null) {
            log.info(String.format("按年控制:公司:%d,用户:%d, 费用项目:%d, 币种:%d, 年:%s, 未找到额度, 将返回额度为0",
                    companyId, deptId, expenseItemId, currencyId, year));
        } else {
            totalAmount = reimburseAmountDO.getBigDecimal("totalamount");
        }

        // Zero when no row matched, otherwise whatever totalamount holds.
        return totalAmount;
    }

    /**
     * 判断指定公司中指定人员、费用项目、币别在指定年份是否维护了总报销额度维护表
     *
     * @param companyId     公司内码
     * @param userId        人员内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param year          年份
     * @return boolean
     */
    @SdkDeprecated
    static boolean hasReimburseAmountData(Long companyId, Long userId, Long expenseItemId, Long currencyId, Year year) {
        // Existence check with the same keys as the employee limit lookups. A row that exists with
        // a different auditstatus than '1' makes this return false.
        QFilter qFilter = QFilter.of("company=? and employee=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'",
                companyId, userId, expenseItemId, currencyId, String.valueOf(year.getValue()));
        // Selecting only id is enough, because the result only tests whether a row came back.
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_reimburseamount", "id", new QFilter[]{qFilter});
        return reimburseAmountDO != null;
    }

    /**
     * 判断指定部门、费用项目、币别在指定年份是否维护了部门报销额度
     *
     * @param companyId     公司内码
     * @param deptId        部门内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param year          年份
     * @return boolean
     */
    @SdkDeprecated
    static boolean hasDeptReimburseAmountData(Long companyId, Long deptId, Long expenseItemId, Long currencyId, Year year) {
        // Department existence check; as in the other department lookups, companyId is not part of
        // the filter.
        QFilter qFilter = QFilter.of("dept=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'",
                deptId, expenseItemId, currencyId, String.valueOf(year.getValue()));
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_dept_reimctl", "id", new QFilter[]{qFilter});
        return reimburseAmountDO != null;
    }

    /**
     * 查询剩余可用额度
     * 查询指定公司、人员、费用项目、币别、期间下的剩余可用额度
     *
     * @param companyId     公司内码
     * @param userId        人员内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param yearMonth     期间
     * @param notInIds      不判断的表单内码
     * @return 剩余可用额度
     */
    @SdkDeprecated
    default BigDecimal getReimburseBalanceAmount(Long companyId,
                                                 Long userId,
                                                 Long expenseItemId,
                                                 Long currencyId,
                                                 YearMonth yearMonth,
                                                 List<Long> notInIds) {
        // The limit and the used amount are both resolved by the implementation for the period
        // holding yearMonth. notInIds keeps the listed bills out of the used amount only, not out
        // of the limit.
        BigDecimal totalAmount = this.getReimburseLimitAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth);

        BigDecimal reimbursedAmount = this.getReimbursedAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth, notInIds);

        // Negative when more than the limit has been used.
        BigDecimal balanceAmount = totalAmount.subtract(reimbursedAmount);
        // Overspending is floored: a limit of 1000 with 1200 used gives -200, which is returned as
        // 0. A zero result therefore does not say by how much the limit was exceeded.
        return balanceAmount.max(BigDecimal.ZERO);
    }

    /**
     * 查询剩余可用额度
     * 查询指定公司、部门、费用项目、币别、期间下的剩余可用额度
     *
     * @param companyId     公司内码
     * @param deptId        部门内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param yearMonth     期间
     * @param notInIds      不判断的表单内码
     * @return 剩余可用额度
     */
    @SdkDeprecated
    default BigDecimal getDeptReimburseBalanceAmount(Long companyId,
                                                     Long deptId,
                                                     Long expenseItemId,
                                                     Long currencyId,
                                                     YearMonth yearMonth,
                                                     List<Long> notInIds) {
        // Department counterpart of getReimburseBalanceAmount, using the department limit and
        // used-amount methods of the implementation.
        BigDecimal totalAmount = this.getDeptReimburseLimitAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth);

        BigDecimal reimbursedAmount = this.getDeptReimbursedAmountByMonth(companyId, deptId, expenseItemId, currencyId, yearMonth, notInIds);

        BigDecimal balanceAmount = totalAmount.subtract(reimbursedAmount);
        // Floors at zero for the same reason as the employee balance: a limit of 500 with 650 used
        // returns 0.
        return balanceAmount.max(BigDecimal.ZERO);
    }

    /**
     * 获取指定人已报销费用详情:
     * 包括已提交/审核 和 已付款/已报销/已报销/部分核销/已核销 的报销单;
     * 费用分摊的情况下，统计错误, 所以，此方法不应该在管控中使用，只能用在额度查询。
     *
     * @param companyId        公司id
     * @param userId           人员id
     * @param expenseItemId    费用项目id
     * @param currencyId       币别id
     * @param beginDate        时间范围开始
     * @param endDate          时间范围结束
     * @param notInIds         排除的报销单id
     * @return List<ReimburseAmountDetailBean>
     */
    static List<ReimburseAmountDetailBean> getUserReimbursedAmountDetailBetween(Long companyId, Long userId, Long expenseItemId,
                                                                          Long currencyId, LocalDate beginDate, LocalDate endDate,
                                                                          List<Long> notInIds) {
        //公司下报销人过滤条件
        QFilter otherFilter = QFilter.of("expenseentryentity.reimburser=?", userId);
        // Restricts the reimburser filter to the companies covered by person control, as resolved
        // by ReimburseControlUtils for this company.
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyId));

        //排除指定的单据
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        // 标准表
        List<ReimburseAmountDetailBean> stdAmountDetail = ReimburseAmountControlService
                .getReimbursedAmountDetail(expenseItemId, currencyId, beginDate, endDate, otherFilter,
                        BILL_STATUS_WITH_REIMBURSE, ReimburseControlUtils.getPersonCtlCurrency(companyId));
        // 扩展表
        List<ReimburseAmountDetailBean> exAmountDetail = DailyAmountUtils
                .getEmployeeReimbursedAmountDetailBetween(companyId, userId, expenseItemId, currencyId,
                        beginDate, endDate, notInIds, Maps.newHashMapWithExpectedSize(0));

        // 扩展 bos升级
        Map<String, Object> paramExt = new HashMap<>();
        // These keys form what the extension handler receives. This variant passes the person
        // under userid and the excluded bill ids under existids, so extension code must read
        // exactly these names.
        paramExt.put("company", companyId);
        paramExt.put("userid", userId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        paramExt.put("existids", notInIds);
        // Hook results are merged into the extension-table list, so they appear whether or not the
        // standard quota query is enabled.
        List<ReimburseAmountDetailBean> extBosDetail = ErExtHelper
                .invokeExpandAmountDetail(paramExt,
                        ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                        "getEmployeeReimbursedAmountDetailBetween");

        //扩展
        exAmountDetail.addAll(extBosDetail);

        // 查询标准表
        if (!ErStdConfig.standardQuotaQuery()) {
            // 未开启 标准表查询, 返回自定义的值
            return exAmountDetail;
        }
        // 开启查询标准表
        stdAmountDetail.addAll(exAmountDetail);
        // Reached only when the standard quota query is enabled. The er_dailyreimbursebill rows
        // come first, then the extension-table and hook rows. When the query is disabled, the
        // standard rows are still fetched above but discarded.
        return stdAmountDetail;
    }

    /**
     * 获取指定部门已报销费用详情:
     * 包括已提交/审核 和 已付款/已报销/已报销/部分核销/已核销 的报销单;
     * 费用分摊的情况下，统计错误, 所以，此方法不应该在管控中使用，只能用在额度查询。
     *
     * @param companyId        公司id
     * @param deptId           部门id
     * @param expenseItemId    费用项目id
     * @param currencyId       币别id
     * @param beginDate        时间范围开始
     * @param endDate          时间范围结束
     * @param notInIds         排除的报销单id
     * @return List<ReimburseAmountDetailBean>
     */
    static List<ReimburseAmountDetailBean> getDeptReimbursedAmountDetailBetween(Long companyId, Long deptId, Long expenseItemId,
                                                                          Long currencyId, LocalDate beginDate, LocalDate endDate,
                                                                          List<Long> notInIds) {
        //部门过滤条件
        QFilter otherFilter = ReimburseControlUtils.getReimCtlDeptQFilter(companyId, deptId);
        // The department scope filter comes from ReimburseControlUtils for this company and
        // department, and the excluded ids are then added to it.
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        // 标准表
        List<ReimburseAmountDetailBean> stdAmountDetail = ReimburseAmountControlService
                .getReimbursedAmountDetail(expenseItemId, currencyId, beginDate, endDate, otherFilter,
                        BILL_STATUS_WITH_REIMBURSE, ReimburseControlUtils.getDeptCtlCurrency(companyId));

        // 扩展表
        List<ReimburseAmountDetailBean> exAmountDetail = DailyAmountUtils
                .getDeptReimbursedAmountDetailBetween(companyId, deptId, expenseItemId, currencyId,
                        beginDate, endDate, notInIds, Maps.newHashMapWithExpectedSize(0));

        // 扩展 bos升级
        Map<String, Object> paramExt = new HashMap<>();
        // The department detail sends the department under deptid, while the department summing
        // methods below send it under dept. Each extension handler has to read the key its own
        // method sends.
        paramExt.put("company", companyId);
        paramExt.put("deptid", deptId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        paramExt.put("existids", notInIds);
        // Hook rows are added to the extension-table list, so they are kept even when standard
        // rows are dropped.
        List<ReimburseAmountDetailBean> extBosDetail = ErExtHelper
                .invokeExpandAmountDetail(paramExt,
                        ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                        "getDeptReimbursedAmountDetailBetween");

        //扩展
        exAmountDetail.addAll(extBosDetail);

        // 查询标准表
        if (!ErStdConfig.standardQuotaQuery()) {
            // 未开启 标准表查询, 返回自定义的值
            return exAmountDetail;
        }
        // 开启查询标准表
        stdAmountDetail.addAll(exAmountDetail);
        // Standard rows first, then extension rows, and only when the standard quota query is on.
        return stdAmountDetail;
    }


    /**
     * 获取指定人已报销费用总和:
     * 包括已提交/审核 和 已付款/已报销/已报销/部分核销/已核销 的报销单;
     * 费用分摊的情况下，统计错误, 所以，此方法只能用在额度查询
     *
     * @param companyId        公司id
     * @param userId           人员id
     * @param expenseItemId    费用项目id
     * @param currencyId       币别id
     * @param beginDate        时间范围开始
     * @param endDate          时间范围结束
     * @param notInIds         排除的报销单id
     * @return BigDecimal
     */
    default BigDecimal getUserReimbursedAmountBetween(Long companyId, Long userId, Long expenseItemId,
                                                      Long currencyId, LocalDate beginDate, LocalDate endDate,
                                                      List<Long> notInIds) {
        //公司下报销人过滤条件
        QFilter otherFilter = QFilter.of("expenseentryentity.reimburser=?", userId);
        // Same person-and-company scope as the detail query, but summed through
        // getReimbursedAmount, so the standard part is served from the per-trace cache when
        // possible.
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyId));

        //排除指定的单据
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        // 标准表
        BigDecimal stdAmount = this.getReimbursedAmount(expenseItemId, currencyId, beginDate, endDate, otherFilter,
                BILL_STATUS_WITH_REIMBURSE, ReimburseControlUtils.getPersonCtlCurrency(companyId));
        // 扩展表
        BigDecimal exAmount = DailyAmountUtils
                .getEmployeeReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId,
                        beginDate, endDate, notInIds, Maps.newHashMapWithExpectedSize(0));

        // 扩展 bos升级
        Map<String, Object> paramExt = new HashMap<>();
        // Same key names as the employee detail query, so one extension handler can serve both
        // method names with the same map layout.
        paramExt.put("company", companyId);
        paramExt.put("userid", userId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        paramExt.put("existids", notInIds);
        // The hook returns a single amount that is added to the others. When the standard quota
        // query is off, only the extension-table amount and this amount are returned, even though
        // the standard sum was already computed and cached.
        BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(paramExt,
                ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                "getEmployeeReimbursedAmountBetween");

        // 查询标准表
        if (!ErStdConfig.standardQuotaQuery()) {
            // 未开启 标准表查询, 返回自定义的值
            return exAmount.add(extBosAmount);
        }
        // 开启查询标准表
        return stdAmount.add(exAmount).add(extBosAmount);
    }

    /**
     * 获取指定公司、部门、费用项目、币别中已报销且未关闭的费用总和
     * 包括已提交/审核 和 已付款/已报销/已报销/部分核销/已核销 的报销单;
     * 费用分摊的情况下，统计错误, 所以，此方法只能用在额度查询
     *
     * @param companyId        公司id
     * @param deptId           部门id
     * @param expenseItemId    费用项目id
     * @param currencyId       币别id
     * @param beginDate        时间范围开始
     * @param endDate          时间范围结束
     * @param notInIds         排除的报销单id
     * @return BigDecimal
     */
    default BigDecimal getDeptReimbursedAmountBetween(Long companyId, Long deptId, Long expenseItemId,
                                                      Long currencyId, LocalDate beginDate, LocalDate endDate,
                                                      List<Long> notInIds) {
        //部门过滤条件
        QFilter otherFilter = ReimburseControlUtils.getReimCtlDeptQFilter(companyId, deptId);
        //排除指定的单据
        if (notInIds != null && !notInIds.isEmpty()) {
            otherFilter.and(new QFilter("id", "not in", notInIds));
        }

        // 标准表
        BigDecimal stdAmount = this.getReimbursedAmount(expenseItemId, currencyId, beginDate, endDate, otherFilter,
                BILL_STATUS_WITH_REIMBURSE, ReimburseControlUtils.getDeptCtlCurrency(companyId));
        // 扩展表
        BigDecimal exAmount = DailyAmountUtils
                .getDeptReimbursedAmountBetween(companyId, deptId, expenseItemId, currencyId,
                        beginDate, endDate, notInIds, Maps.newHashMapWithExpectedSize(0));

        // 扩展 bos升级
        Map<String, Object> paramExt = new HashMap<>();
        // The department sum sends the department under dept, not deptid as the department detail
        // does.
        paramExt.put("company", companyId);
        paramExt.put("dept", deptId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        paramExt.put("existids", notInIds);
        // As with the person sum, the standard amount is counted only when the standard quota
        // query is enabled; the extension-table and hook amounts are always counted.
        BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(paramExt,
                ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                "getDeptReimbursedAmountBetween");

        // 查询标准表
        if (!ErStdConfig.standardQuotaQuery()) {
            // 未开启 标准表查询, 返回自定义的值
            return exAmount.add(extBosAmount);
        }
        // 开启查询标准表
        return stdAmount.add(exAmount).add(extBosAmount);
    }


    /**
     * 根据时间范围统计已报销的费用总和
     */
    default BigDecimal getReimbursedAmount(Long expenseItemId,
                                           Long currencyId,
                                           LocalDate beginDate,
                                           LocalDate endDate,
                                           QFilter otherFilter,
                                           List<String> billStatus,
                                           ReimburseControlCurrency ctlCurrency) {

        // Every standard sum in this default reads daily reimbursement bills through the DAO
        // factory.
        IErDao dailyReimburseDao = ErDaoFactory.getInstance("er_dailyreimbursebill");

        // The date that periods are measured on is configurable. The same field is used for both
        // bounds, so the range includes both ends: with beginDate on the 1st and endDate on the
        // 31st of a month, bills dated on either day are counted.
        String quotaDateField = ErStdConfig.getQuotaDateField();
        String filterStr = "%s >= ? and %s <= ?";
        filterStr = String.format(filterStr, quotaDateField, quotaDateField);

        // Filters by the entry expense item and the date range, with the LocalDate bounds
        // converted to Date values for the query.
        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ? and " + filterStr,
                expenseItemId,
                ErCommonUtils.getDateFromLocalDate(beginDate),
                ErCommonUtils.getDateFromLocalDate(endDate));

        // The billStatus list lets callers count either all participating statuses,
        // BILL_STATUS_WITH_REIMBURSE, or only bills still in process, STATUS_IN_REIMBURSE.
        QFilter billStatusFilter = new QFilter("billstatus", "in", billStatus);

        // The currency filter and the amount field both come from ctlCurrency, so the sum is taken
        // in whatever currency the control-currency setting selects. The caller's scope filter is
        // and-ed in here.
        QFilter keyQFilter = qFilter.and(billStatusFilter)
                .and(otherFilter).and(ctlCurrency.getCurrencyQFilter(currencyId));

        // The serialized complete filter is the cache key. Two calls in one trace with the same
        // expense item, dates, statuses, scope, exclusions and currency reuse one sum, while any
        // difference in these gives a separate key.
        String keyFilterJson = ErCommonUtils.serializeQFilter(keyQFilter);
        TraceCache<String, BigDecimal> traceCache = reimburseAmountInDailyReimburseBillTL.get();
        // A cache left over from an earlier trace on this thread is cleared and stamped with the
        // current trace before the query runs. Within the same trace a hit returns without any
        // query, so bills saved later in that trace are not reflected.
        if (!traceCache.isCurrentTrace()) {
            traceCache.clearAndSetTraceId();
        } else if (traceCache.isCurrentTrace() && traceCache.containKey(keyFilterJson)) {
            return traceCache.get(keyFilterJson);
        }
        // The holder lets the lambda below add to a value that the enclosing method can read
        // afterwards.
        WrappedObject<BigDecimal> wo = new WrappedObject<>(BigDecimal.ZERO);
        // Selects only id and the currency-specific amount field. The try-with-resources closes
        // the DataSet even if iteration throws.
        try (DataSet dataSet = dailyReimburseDao.queryDataSet(ReimburseAmountControlService.class.getCanonicalName(),
                "id," + ctlCurrency.getAmountFieldKey(),
                new QFilter[]{keyQFilter})) {
            // Each returned row's amount is added in turn; with no rows the sum stays zero.
            dataSet.forEach(data -> {
                BigDecimal amount = data.getBigDecimal(ctlCurrency.getAmountFieldKey());
                wo.setValue(wo.getValue().add(amount));
            });
        }
        // Stores the result, zero included, so repeat calls with the same filter in this trace
        // skip the query.
        reimburseAmountInDailyReimburseBillTL.get().put(keyFilterJson, wo.getValue());
        return wo.getValue();
    }


    /**
     * 根据时间范围查询已报销的单据明细
     */
    static List<ReimburseAmountDetailBean> getReimbursedAmountDetail(Long expenseItemId,
                                                        Long currencyId,
                                                        LocalDate beginDate,
                                                        LocalDate endDate,
                                                        QFilter otherFilter,
                                                        List<String> billStatus,
                                                        ReimburseControlCurrency ctlCurrency) {

        // Builds the same filter as getReimbursedAmount but returns one bean per row and does not
        // use the trace cache, so every call queries again.
        IErDao dailyReimburseDao = ErDaoFactory.getInstance("er_dailyreimbursebill");

        String quotaDateField = ErStdConfig.getQuotaDateField();
        String filterStr = "%s >= ? and %s <= ?";
        filterStr = String.format(filterStr, quotaDateField, quotaDateField);

        QFilter qFilter = QFilter.of("expenseentryentity.expenseitem = ? and " + filterStr,
                expenseItemId,
                ErCommonUtils.getDateFromLocalDate(beginDate),
                ErCommonUtils.getDateFromLocalDate(endDate));

        QFilter billStatusFilter = new QFilter("billstatus", "in", billStatus);

        QFilter keyQFilter = qFilter.and(billStatusFilter)
                .and(otherFilter).and(ctlCurrency.getCurrencyQFilter(currencyId));

        List<ReimburseAmountDetailBean> result = new LinkedList<>();
        // Besides id and the amount, it selects billno, bizdate and the entry happendate to fill
        // the bean fields.
        try (DataSet dataSet = dailyReimburseDao.queryDataSet(ReimburseAmountControlService.class.getCanonicalName(),
                "id,billno,bizdate,expenseentryentity.happendate," + ctlCurrency.getAmountFieldKey(),
                new QFilter[]{keyQFilter})) {
            for (Row data : dataSet) {
                ReimburseAmountDetailBean reimburseAmountDetailBean = new ReimburseAmountDetailBean();
                // The desktop and mobile form keys are carried on each bean with the bill id, so a
                // caller can open the bill in either form.
                reimburseAmountDetailBean.setMetaKey("er_dailyreimbursebill");
                reimburseAmountDetailBean.setMobFormKey("er_dailyreimbursebill_mob");
                // The bill type's display name is looked up from metadata in the current locale,
                // once per row.
                reimburseAmountDetailBean.setBillName(MetadataServiceHelper.getDataEntityType(reimburseAmountDetailBean.getMetaKey()).getDisplayName().getLocaleValue());
                reimburseAmountDetailBean.setBillId(data.getLong("id"));
                reimburseAmountDetailBean.setBillno(data.getString("billno"));
                // Reads the configured quota date field from the row, so that field has to be one
                // of the date columns selected above.
                reimburseAmountDetailBean.setHappenedDate(ErCommonUtils.getLocalDateFromDate(data.getDate(quotaDateField)));
                // Reads the same currency-specific amount field that the summing method adds up.
                reimburseAmountDetailBean.setReimburseAmount(data.getBigDecimal(ctlCurrency.getAmountFieldKey()));
                result.add(reimburseAmountDetailBean);
            }
        }
        // An empty list when nothing matches; rows are kept in the order the DataSet returned
        // them.
        return result;
    }

    /**
     * 根据时间范围统计报销中单据的费用总和
     *
     * @param companyId        公司id
     * @param userId           人员id
     * @param expenseItemId    费用项目id
     * @param currencyId       币别id
     * @param beginDate        时间范围开始
     * @param endDate          时间范围结束
     * @return BigDecimal
     */
    default BigDecimal getCurrentInReimbursedAmountBetween(Long companyId, Long userId, Long expenseItemId,
                                                                 Long currencyId, LocalDate beginDate, LocalDate endDate) {
        //公司下报销人过滤条件
        QFilter otherFilter = QFilter.of("expenseentryentity.reimburser=?", userId);
        // Scoped like the person sums, but with no exclusion list and only the in-process
        // statuses. Every matching bill in those statuses counts, whatever its id.
        otherFilter = otherFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyId));
        // 标准表
        BigDecimal stdAmount = this.getReimbursedAmount(expenseItemId, currencyId, beginDate, endDate, otherFilter,
                STATUS_IN_REIMBURSE, ReimburseControlUtils.getPersonCtlCurrency(companyId));

        // 扩展表
        BigDecimal exAmount = DailyAmountUtils
                .getEmployeeCurrentInReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId,
                        beginDate, endDate, Maps.newHashMapWithExpectedSize(0));

        // 扩展 bos升级
        Map<String, Object> paramExt = new HashMap<>();
        // Same keys as the other employee calls, except that existids is absent because nothing is
        // excluded.
        paramExt.put("company", companyId);
        paramExt.put("userid", userId);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        // Unlike the other sums, the final addition adds the hook amount to the extension amount
        // before adding the standard amount; the total is the same.
        BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(paramExt,
                ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                "getEmployeeCurrentInReimbursedAmountBetween");

        // 查询标准表
        if (!ErStdConfig.standardQuotaQuery()) {
            // 未开启 标准表查询, 返回自定义的值
            return exAmount.add(extBosAmount);
        }
        // 开启查询标准表
        return stdAmount.add(exAmount.add(extBosAmount));
    }

    /**
     * 根据时间范围统计部门报销中单据的费用总和
     *
     * @param companyId        公司id
     * @param deptid          部门id
     * @param expenseItemId    费用项目id
     * @param currencyId       币别id
     * @param beginDate        时间范围开始
     * @param endDate          时间范围结束
     * @return BigDecimal
     */
    @SdkDeprecated
    default BigDecimal getDeptCurrentInReimbursedAmountBetween(Long companyId, Long deptid, Long expenseItemId,
                                                           Long currencyId, LocalDate beginDate, LocalDate endDate) {
        //部门过滤条件
        QFilter reimCtlDeptQFilter = ReimburseControlUtils.getReimCtlDeptQFilter(companyId, deptid);
        // 标准表
        BigDecimal stdAmount = this.getReimbursedAmount(expenseItemId, currencyId, beginDate, endDate, reimCtlDeptQFilter,
                STATUS_IN_REIMBURSE, ReimburseControlUtils.getDeptCtlCurrency(companyId));

        // 扩展表
        BigDecimal exAmount = DailyAmountUtils
                .getDeptCurrentInReimbursedAmountBetween(companyId, deptid, expenseItemId, currencyId,
                        beginDate, endDate, Maps.newHashMapWithExpectedSize(0));

        // 扩展 bos升级
        Map<String, Object> paramExt = new HashMap<>();
        // Department in-process keys use dept, matching the department summing method rather than
        // the department detail method.
        paramExt.put("company", companyId);
        paramExt.put("dept", deptid);
        paramExt.put("expenseitem", expenseItemId);
        paramExt.put("currency", currencyId);
        paramExt.put("begindate", beginDate);
        paramExt.put("enddate", endDate);
        // Standard in-process amounts count only when the standard quota query is on; extension
        // and hook amounts always count.
        BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(paramExt,
                ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(),
                "getDeptCurrentInReimbursedAmountBetween");

        // 查询标准表
        if (!ErStdConfig.standardQuotaQuery()) {
            // 未开启 标准表查询, 返回自定义的值
            return exAmount.add(extBosAmount);
        }
        // 开启查询标准表
        return stdAmount.add(exAmount).add(extBosAmount);
    }

    /**
     * 判断是否按费用项目控制报销额度
     *
     * @param companyId     公司id
     * @param expenseItemId 费用项目id
     * @return boolean 是否控管
     */
    @SdkDeprecated
    static boolean isReimburseLimitControlByExpensenItem(Long companyId, Long expenseItemId) {
        // Delegates directly to the system parameter utility, so the answer is whatever that
        // company and expense-item setting holds.
        return SystemParamterUtil.isEnableReimbureControlByCompanyAndExpenseItem(companyId, expenseItemId);
    }

    /**
     * 获取全局参数的报销额度控制类型
     *
     * @param companyId 公司id
     * @return String 额度控制类型
     */
    @SdkDeprecated
    static String getReimburseLimitControlType(Long companyId) {
        // Returns the company-level control type string from the system parameters unchanged.
        return SystemParamterUtil.getReimburseLimitControlType(companyId);
    }

    /**
     * 查询扣除已审核单据占用后的剩余可用额度
     *
     * @param companyId        公司内码
     * @param userId           人员内码
     * @param expenseItemId    费用项目内码
     * @param currencyId       币种内码
     * @param yearMonth        期间
     * @return 剩余可用额度
     */
    default BigDecimal getReimburseAuditBalanceAmount(Long companyId, Long userId, Long expenseItemId,
                                                 Long currencyId, YearMonth yearMonth) {
        // The limit comes from the same monthly limit method as getReimburseBalanceAmount. The
        // used part comes from getAuditReimbursedAmountByMonth instead of
        // getReimbursedAmountByMonth.
        BigDecimal totalAmount = this.getReimburseLimitAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth);

        BigDecimal reimbursedAmount = this.getAuditReimbursedAmountByMonth(companyId, userId, expenseItemId, currencyId, yearMonth);

        BigDecimal balanceAmount = totalAmount.subtract(reimbursedAmount);
        // Floored at zero: a limit of 800 with 900 audited returns 0.
        return balanceAmount.max(BigDecimal.ZERO);
    }

    /**
     * 获取指定期间内，已审核的报销单已占用的报销额度
     * <p>
     *
     * @param companyId        公司内码
     * @param userId           人员内码
     * @param expenseItemId    费用项目内码
     * @param currencyId       币种内码
     * @param yearMonth        期间
     * @return 已占用的报销额度
     */
    BigDecimal getAuditReimbursedAmountByMonth(Long companyId, Long userId, Long expenseItemId, Long currencyId, YearMonth yearMonth);

    /**
     * 根据时间范围统计已经审核的日常报销单费用总和
     *
     * @param companyId        公司id
     * @param userId           人员id
     * @param expenseItemId    费用项目id
     * @param currencyId       币别id
     * @param startHappenDate        时间范围开始
     * @param endHappenDate          时间范围结束
     * @return BigDecimal
     */
    default BigDecimal getAuditReimbursedAmountBetween(Long companyId, Long userId, Long expenseItemId,
                                                  Long currencyId, LocalDate startHappenDate, LocalDate endHappenDate) {
        // Builds its own person-scoped filter instead of calling getReimbursedAmount. Only
        // er_dailyreimbursebill is counted here; no extension tables or hooks are added.
        IErDao dailyReimburseDao = ErDaoFactory.getInstance("er_dailyreimbursebill");

        String quotaDateField = ErStdConfig.getQuotaDateField();
        String filterStr = "%s >= ? and %s <= ?";
        filterStr = String.format(filterStr, quotaDateField, quotaDateField);
        // The reimburser, the expense item and the configured date range are combined in one
        // filter, with both bounds included.
        QFilter qFilter = QFilter.of("expenseentryentity.reimburser=? and expenseentryentity.expenseitem = ? and " + filterStr, userId, expenseItemId,
                ErCommonUtils.getDateFromLocalDate(startHappenDate),
                ErCommonUtils.getDateFromLocalDate(endHappenDate));
        // Adds the same company scope for person control that the other person queries use.
        qFilter = qFilter.and(ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyId));

        // Only the audited statuses in BILL_STATUS_WITH_REIMBURSE_AUDIT count, so bills in the
        // in-process statuses are left out.
        QFilter billStatusFilter = new QFilter("billstatus", "in", BILL_STATUS_WITH_REIMBURSE_AUDIT);
        // The currency filter and the amount field both come from the person control-currency
        // setting of this company.
        ReimburseControlCurrency personCtlCurrency = ReimburseControlUtils.getPersonCtlCurrency(companyId);
        QFilter keyQFilter = qFilter.and(billStatusFilter)
                .and(personCtlCurrency.getCurrencyQFilter(currencyId));

        // Shares the thread-local cache with getReimbursedAmount. The serialized filter differs
        // through the status list and the inline reimburser condition, so the two do not overwrite
        // each other's entries.
        String keyFilterJson = ErCommonUtils.serializeQFilter(keyQFilter);
        TraceCache<String, BigDecimal> traceCache = reimburseAmountInDailyReimburseBillTL.get();
        // A new trace clears everything cached by earlier traces before the query; a hit in the
        // current trace returns the stored sum.
        if (!traceCache.isCurrentTrace()) {
            traceCache.clearAndSetTraceId();
        } else if (traceCache.isCurrentTrace() && traceCache.containKey(keyFilterJson)) {
            return traceCache.get(keyFilterJson);
        }
        // Starts at zero, so a period with no audited bills yields zero.
        WrappedObject<BigDecimal> wo = new WrappedObject<>(BigDecimal.ZERO);
        try (DataSet dataSet = dailyReimburseDao.queryDataSet(ReimburseAmountControlService.class.getCanonicalName(),
                "id," + personCtlCurrency.getAmountFieldKey(),
                new QFilter[]{keyQFilter})) {
            dataSet.forEach(data -> {
                BigDecimal amount = data.getBigDecimal(personCtlCurrency.getAmountFieldKey());
                wo.setValue(wo.getValue().add(amount));
            });
        }
        // Caches the sum under the serialized filter for the rest of this trace.
        reimburseAmountInDailyReimburseBillTL.get().put(keyFilterJson, wo.getValue());
        return wo.getValue();
    }

    /**
     * 获取季度报销标准
     *
     * @param companyId     公司内码
     * @param userId        人员内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param yearMonth     期间
     * @return 报销标准
     */
    default BigDecimal getReimburseQuarterlyAmountLimited(Long companyId,
                                                          Long userId,
                                                          Long expenseItemId,
                                                          Long currencyId,
                                                          YearMonth yearMonth) {

        // Zero is returned when no limit row exists for the year of yearMonth.
        BigDecimal quarterAmount = BigDecimal.ZERO;

        QFilter qFilter = QFilter.of("company=? and employee=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'",
                companyId, userId, expenseItemId, currencyId, String.valueOf(yearMonth.getYear()));
        // Selects the four quarter columns from the employee table, matched on the calendar year
        // of yearMonth.
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_reimburseamount", "quarter1,quarter2,quarter3,quarter4", new QFilter[]{qFilter});

        if (reimburseAmountDO == null) {
            log.info(String.format("按季控制:公司:%d,用户:%d, 费用项目:%d, 币种:%d, 年:%s, 未找到额度, 将返回额度为0",
                    companyId, userId, expenseItemId, currencyId, yearMonth.getYear()));
        } else {
            // firstMonthOfQuarter gives 1, 4, 7 or 10, and adding 2 then dividing by 3 maps these
            // to 1 through 4. For example May gives APRIL, which is 4, and (4 + 2) / 3 = 2, so
            // quarter2 is read.
            int quarter = (yearMonth.getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
            quarterAmount = reimburseAmountDO.getBigDecimal("quarter" + quarter);
        }

        return quarterAmount;
    }


    /**
     * 获取季度报销标准
     *
     * @param companyId     公司内码
     * @param deptId        部门内码
     * @param expenseItemId 费用项目内码
     * @param currencyId    币种内码
     * @param yearMonth     期间
     * @return 报销标准
     */
    default BigDecimal getDeptReimburseQuarterlyAmountLimited(Long companyId,
                                                          Long deptId,
                                                          Long expenseItemId,
                                                          Long currencyId,
                                                          YearMonth yearMonth) {

        BigDecimal quarterAmount = BigDecimal.ZERO;

        // Department quarter lookup, matched on department, expense item, currency, year and
        // auditstatus '1'; companyId only reaches the log.
        QFilter qFilter = QFilter.of("dept=? and expenseitem=? and currency=? and dateyear=? and auditstatus='1'",
                deptId, expenseItemId, currencyId, String.valueOf(yearMonth.getYear()));
        DynamicObject reimburseAmountDO = BusinessDataServiceHelper.loadSingleFromCache("er_dept_reimctl", "quarter1,quarter2,quarter3,quarter4", new QFilter[]{qFilter});

        if (reimburseAmountDO == null) {
            log.info(String.format("按季控制:公司:%d,部门:%d, 费用项目:%d, 币种:%d, 年:%s, 未找到额度, 将返回额度为0",
                    companyId, deptId, expenseItemId, currencyId, yearMonth.getYear()));
        } else {
            // Same quarter arithmetic: November gives OCTOBER, which is 10, and (10 + 2) / 3 = 4,
            // so quarter4 is read.
            int quarter = (yearMonth.getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
            quarterAmount = reimburseAmountDO.getBigDecimal("quarter" + quarter);
        }

        // Zero when the department has no row for that year, otherwise the selected quarter
        // column.
        return quarterAmount;
    }

}
