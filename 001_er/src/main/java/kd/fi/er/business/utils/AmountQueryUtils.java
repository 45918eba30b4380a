/*
 * Builds per-expense-item quota display entries for one person or a set of departments from quota
 * records of the current year whose auditstatus is 1. Both query methods filter their quota table
 * by company, status and year, then pass the rows to buildAmountEntry. That method reads company
 * parameters once, fills a QuotaAmountBO per row, gets a control mode from QuotaCtrlModeFactory,
 * and asks it for the balance, the used amount and the remaining amount per period. Monthly and
 * quarterly rows are merged under a composite key and given lists of open periods by
 * getUnreimbursedMonths and getUnreimbursedQuarters, which both overwrite the shared BO's happen
 * date. unionArrays and convert format those period lists for display.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.amount.report.bean.AmountControlTypeName;
import kd.fi.er.business.amount.report.bean.AmountQueryEntity;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 额度查询工具类
 */
public class AmountQueryUtils {

    private static Log logger = LogFactory.getLog(AmountQueryUtils.class);

    /**
     * 部门额度查询
     */
    public static Map<String, AmountQueryEntity> buildDeptAmountEntry(Long userId, Long companyId, Long deptId) {
        // Stays empty and is returned as is when the query or buildAmountEntry throws, because the
        // catch block only logs.
        Map<String, AmountQueryEntity> deptAmountMap = Maps.newHashMap();
        String depts = deptId.toString();
        if (StringUtils.isBlank(depts)) {
            return deptAmountMap;
        }
        // The id text is split on commas and each part parsed to Long, so the in filter always
        // gets a list; a single id gives a one-element list.
        List<Long> deptList = Arrays.stream(StringUtils.split(depts, ',')).map(dept -> Long.parseLong(dept)).collect(Collectors.toList());
        // Only the current calendar year is queried, wrapped in an array for the in filter.
        String[] years = {Year.now().toString()};
        logger.info("当前部门额度查询条件: companyId->" + companyId + " depts->" + depts);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("dept", "in", deptList),
                new QFilter("company", "=", companyId),
                new QFilter("auditstatus", "=", "1"),
                new QFilter("dateyear", "in", years)
        };
        // The aliases must match the column names buildAmountEntry reads. dept is exposed as
        // userdeptid so department rows share the personal key layout, and deptname exists only in
        // this query.
        String selectClumn = "id,expenseitem,expenseitem.isreimburseamountctl as ctrlmode," +
                "expenseitem.reimburseamountctlmethod as controlmethod,expenseitem.reimburseamountctlcount as ctlcount," +
                "expenseitem.expenseitemicon as expenseimg,expenseitem.name as expensename," +
                "employee,currency,currency.sign as currencyname," +
                "dateyear,totalamount as yeartotalamount,company,amounttype," +
                "dept as userdeptid,dept.name as deptname";
        // try-with-resources closes the DataSet even if building fails; buildAmountEntry also
        // closes it on success.
        try (DataSet data = QueryServiceHelper.queryDataSet(AmountQueryUtils.class.getName(),
                "er_dept_reimctl", selectClumn, qFilters, null);
        ) {
            deptAmountMap = buildAmountEntry(data, companyId);
        } catch (Exception e) {
            logger.error("buildAmountEntry error", e);
        }
        return deptAmountMap;
    }

    /**
     * 个人额度查询
     */
    public static Map<String, AmountQueryEntity> buildPersonAmountEntry(Long userId, Long companyId, Long deptId) {
        Map<String, AmountQueryEntity> personAmountMap = Maps.newHashMap();
        // As in the department query, only rows of the current calendar year are fetched.
        String[] years = {Year.now().toString()};
        QFilter[] qFilters = new QFilter[]{
                new QFilter("employee", "=", userId),
                new QFilter("company", "=", companyId),
                new QFilter("auditstatus", "=", "1"),
                new QFilter("dateyear", "in", years)
        };
        // employee is aliased as userdeptid so the shared builder keys personal rows by employee
        // id; no deptname column is selected, so department names are never set here.
        String selectCulmn = "id,expenseitem,expenseitem.isreimburseamountctl as ctrlmode," +
                "expenseitem.reimburseamountctlmethod as controlmethod,expenseitem.reimburseamountctlcount as ctlcount," +
                "expenseitem.expenseitemicon as expenseimg,expenseitem.name as expensename," +
                "employee as userdeptid,currency," +
                "dateyear,totalamount as yeartotalamount,company,amounttype,currency.sign as currencyname ";
        //查询个人额度
        try (DataSet data = QueryServiceHelper.queryDataSet(
                AmountQueryUtils.class.getName(),
                "er_reimburseamount", selectCulmn, qFilters, null);
        ) {
            // 保留本年度数据以及分月类型数据
            try (DataSet amountData = data
                    .filter(new QFilter("dateyear", "=", Year.now())
                            .or("controlmethod", "=", ReimburseAmountCtlMethod.Monthly.getValue())
                            .or("controlmethod", "=", ReimburseAmountCtlMethod.MonthlyAndIndex.getValue())
                            .toString());
            ) {
                // The in-memory filter keeps rows of the current year or with a Monthly or
                // MonthlyAndIndex method; its DataSet is closed by its own try block.
                personAmountMap = buildAmountEntry(amountData, companyId);
            }
        } catch (Exception e) {
            // On failure the empty map created above is returned.
            logger.error("buildPersonAmountEntry error", e);
        }
        return personAmountMap;
    }

    /**
     * Turns each row into an AmountQueryEntity keyed by expense item, control method, currency and
     * user or department id, and closes amountInfo when done. The rows must carry the aliased
     * columns selected by the two query methods.
     */
    public static Map<String, AmountQueryEntity> buildAmountEntry(DataSet amountInfo, Long companyId) {
        Map<String, AmountQueryEntity> amountMap = new HashMap<>();
        // Company-level settings are read once before the loop and reused for every row.
        boolean allowPreviousYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
        Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(companyId);
        String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(companyId);
        String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(companyId);
        LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
        String empCltBillStr = (String) ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
        String deptCltBillStr = (String) ErCommonUtils.getEMParameter(companyId, "deptquotaapplicablebill");
        // Both parameters are comma-separated bill lists; the same list instances are handed to
        // every BO.
        List<String> empCltList = Arrays.asList(empCltBillStr.split(","));
        List<String> deptCltList = Arrays.asList(deptCltBillStr.split(","));
        Iterator<Row> iter = amountInfo.iterator();
        while (iter.hasNext()) {
            String yearTotalLab = "";
            String balanceLab = "";
            String usedLabe = "";
            Row row = iter.next();
            QuotaAmountBO reimAmountBO = new QuotaAmountBO();
            reimAmountBO.setCompanyId(companyId);
            Long userdeptid = row.getLong("userdeptid");
            reimAmountBO.setUserOrDeptId(userdeptid);
            reimAmountBO.setEmpCtlBill(empCltList);
            reimAmountBO.setDeptCtlBill(deptCltList);
            Long expenseItemId = row.getLong("expenseitem");
            reimAmountBO.setExpenseItemId(expenseItemId);
            String ctrlmode = row.getString("ctrlmode");
            reimAmountBO.setCtrlMode(ctrlmode);
            String controlmethod = row.getString("controlmethod");
            reimAmountBO.setCtrlMethod(controlmethod);
            Long currencyId = row.getLong("currency");
            // ctrlmode 1 takes the personal control currency and 2 the department one; any other
            // value leaves the BO's quota currency unset. The row currency is passed as both
            // currency arguments.
            if ("1".equals(ctrlmode)) {
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, currencyId, currencyId);
            } else if ("2".equals(ctrlmode)) {
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, currencyId, currencyId);
            }
            // The mode is resolved only after company, id, bill lists, item, control mode, method
            // and currency are on the BO. It may be null, and every amount then falls back to
            // zero.
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
            String year = row.getString("dateyear");
            // Default happen date is the current month; the non-periodic branch and
            // getReimedAmount use it unless a branch below replaces it.
            YearMonth yearMonth = YearMonth.from(LocalDate.now());
            reimAmountBO.setHappenDate(yearMonth);
            BigDecimal balanceAmount;
            if (ReimburseAmountCtlMethod.Monthly.getValue().equals(controlmethod)) {
                yearTotalLab = ResManager.loadKDString("可报月(去年)", "EmployeeAmountQueryListMob_3", "fi-er-formplugin");
                balanceLab = ResManager.loadKDString("月额度", "EmployeeAmountQueryListMob_4", "fi-er-formplugin");
                usedLabe = ResManager.loadKDString("可报月(今年)", "EmployeeAmountQueryListMob_5", "fi-er-formplugin");
                // Current-year monthly rows show the quota of the month before now; in January
                // this is December of the previous year.
                yearMonth = yearMonth.minusMonths(1);
                if (!allowPreviousYear && year.equals(Year.now().minusYears(1).toString())) {
                    // 不允许跨年度报销时，上年度的数据不展示
                    continue;
                }
                // Example with deadline month 3: in April (4 > 3) the last-year row is dropped; in
                // February it is evaluated at December of that year.
                if (year.equals(Year.now().minusYears(1).toString())) {
                    if (currentLocalDate.getMonthValue() > deadlineMonth.getValue()) {
                        continue;
                    } else {
                        yearMonth = YearMonth.of(Integer.parseInt(year), 12);
                    }
                }
                reimAmountBO.setHappenDate(yearMonth);
                balanceAmount = quotaCtrlMode != null ? quotaCtrlMode.getQuotaAmount(reimAmountBO) : BigDecimal.ZERO;
            } else if (ReimburseAmountCtlMethod.Quarterly.getValue().equals(controlmethod)) {
                yearTotalLab = ResManager.loadKDString("可报季(去年)", "EmployeeAmountQueryListMob_10", "fi-er-formplugin");
                balanceLab = ResManager.loadKDString("季额度", "EmployeeAmountQueryListMob_11", "fi-er-formplugin");
                usedLabe = ResManager.loadKDString("可报季(今年)", "EmployeeAmountQueryListMob_12", "fi-er-formplugin");
                if (!allowPreviousYear && year.equals(Year.now().minusYears(1).toString())) {
                    // 不允许跨年度报销时，上年度的数据不展示
                    continue;
                }
                if (year.equals(Year.now().minusYears(1).toString())) {
                    // (firstMonthOfQuarter + 2) / 3 gives the quarter number: August maps to July,
                    // (7 + 2) / 3 = 3. With a May deadline (quarter 2), last-year rows are dropped
                    // from August on. Unlike the monthly branch, current-year rows keep the
                    // current month.
                    if ((currentLocalDate.getMonth().firstMonthOfQuarter().getValue() + 2) / 3 > (deadlineMonth.firstMonthOfQuarter().getValue() + 2) / 3) {
                        continue;
                    } else {
                        yearMonth = YearMonth.of(Integer.parseInt(year), 12);
                    }
                }
                reimAmountBO.setHappenDate(yearMonth);
                balanceAmount = quotaCtrlMode != null ? quotaCtrlMode.getQuotaAmount(reimAmountBO) : BigDecimal.ZERO;
            } else {
                yearTotalLab = ResManager.loadKDString("年总额", "EmployeeAmountQueryListMob_0", "fi-er-formplugin");
                balanceLab = ResManager.loadKDString("可报销", "EmployeeAmountQueryListMob_1", "fi-er-formplugin");
                usedLabe = ResManager.loadKDString("已报销", "EmployeeAmountQueryListMob_2", "fi-er-formplugin");
                // Non-periodic methods show the remaining balance at the current month rather than
                // a period quota.
                balanceAmount = quotaCtrlMode != null ? quotaCtrlMode.getBalanceAmount(reimAmountBO) : BigDecimal.ZERO;
            }
            // Evaluated at whatever happen date the branch left: previous month, December of last
            // year, or current month.
            BigDecimal usedAmount = quotaCtrlMode != null ? quotaCtrlMode.getReimedAmount(reimAmountBO) : BigDecimal.ZERO;
            String expenseImgUrl = row.getString("expenseimg");
            String expenseNameLab = row.getString("expensename");
            String controlMethodLab = AmountControlTypeName.getName(controlmethod);
            // A missing count is treated as 0, which the period helpers read as no limit on bills
            // per period.
            Integer ctlcount = row.getInteger("ctlcount");
            if (ctlcount == null) {
                ctlcount = 0;
            }
            if (ctlcount > 0) {
                String ctlcountstr = String.format(ResManager.loadKDString("(%s次)", "EmployeeAmountQueryListMob_13", "fi-er-formplugin"), ctlcount);
                controlMethodLab = controlMethodLab + ctlcountstr;
            }
            // Must be set before the period helpers run, since they compare bill counts against
            // it.
            reimAmountBO.setCtrlCount(ctlcount);
            BigDecimal yearTotalAmount = row.getBigDecimal("yeartotalamount");
            // Parts are joined without separators, e.g. item 101, method M, currency 1 and id 7
            // give "101M17".
            String key = String.valueOf(expenseItemId).concat(controlmethod).concat(String.valueOf(currencyId)).concat(String.valueOf(userdeptid));
            AmountQueryEntity amountRow;
            // Monthly rows with the same key reuse the first entity, keeping its labels and
            // amounts, while every row still appends its periods.
            if (controlmethod.equals(ReimburseAmountCtlMethod.Monthly.getValue())) {
                if (amountMap.get(key) != null) {
                    amountRow = amountMap.get(key);
                } else {
                    amountRow = new AmountQueryEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab,
                            controlMethodLab, controlmethod, balanceLab, balanceAmount, usedLabe, usedAmount,
                            yearTotalLab, yearTotalAmount, ctrlmode, userdeptid);
                }
                // Last-year months are added only while the previous year is allowed and the
                // current month is not past the deadline month.
                if (allowPreviousYear && currentLocalDate.getMonthValue() <= deadlineMonth.getValue()) {
                    amountRow.addLastyearmonths(getUnreimbursedMonths(reimAmountBO, Year.now().minusYears(1), amountRow));
                }
                amountRow.addThisyearmonths(getUnreimbursedMonths(reimAmountBO, Year.now(), amountRow));
            } else if (ReimburseAmountCtlMethod.Quarterly.getValue().equals(controlmethod)) {
                if (amountMap.get(key) != null) {
                    amountRow = amountMap.get(key);
                } else {
                    amountRow = new AmountQueryEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab,
                            controlMethodLab, controlmethod, balanceLab, balanceAmount, usedLabe, usedAmount,
                            yearTotalLab, yearTotalAmount, ctrlmode, userdeptid);
                }
                // Same window rule as the monthly case, compared by quarter number instead of
                // month.
                if (allowPreviousYear && ((currentLocalDate.getMonth().firstMonthOfQuarter().getValue() + 2) / 3 <= (deadlineMonth.firstMonthOfQuarter().getValue() + 2) / 3)) {
                    amountRow.addLastyearmonths(getUnreimbursedQuarters(reimAmountBO, Year.now().minusYears(1), amountRow));
                }
                amountRow.addThisyearmonths(getUnreimbursedQuarters(reimAmountBO, Year.now(), amountRow));
            } else {
                // Other methods always build a new entity, so a later row with the same key
                // replaces the earlier one in the map.
                amountRow = new AmountQueryEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab,
                        controlMethodLab, controlmethod, balanceLab, balanceAmount, usedLabe, usedAmount,
                        yearTotalLab, yearTotalAmount, ctrlmode, userdeptid);
            }
            amountRow.setCtlcount(ctlcount);
            if (!StringUtils.isBlank(row.getString("currencyname"))) {
                amountRow.setCurrencyname(row.getString("currencyname"));
            }
            // Department names are set only for department control mode, and only the department
            // query supplies them.
            if ("2".equals(ctrlmode) && !StringUtils.isBlank(row.getString("deptname"))) {
                amountRow.setDeptname(row.getString("deptname"));
            }
            amountRow.setDeptlabe(ResManager.loadKDString("部门", "", "fi-er-business"));
            amountMap.put(key, amountRow);
        }
        // Closes the caller's DataSet, so callers cannot read it again afterwards.
        amountInfo.close();
        return amountMap;
    }

    /**
     * 根据控制额度计算最近未报销的月份，以及剩余额度
     */
    public static List<String> getUnreimbursedMonths(QuotaAmountBO reimAmountBO, Year year, AmountQueryEntity amountRow) {
        // Collects per-month balances, appended to the entity's balance list once the scan ends.
        List<AmountQueryEntity.MonthQuota> balanceList = new ArrayList<>(5);
        // A past year scans all 12 months; otherwise only the months before the current one are
        // scanned, so in January the region is 0 and nothing is found.
        int region = year.isBefore(Year.now()) ? 12 : YearMonth.now().getMonth().getValue() - 1;
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        // Without a mode, an empty list is returned and the entity is left untouched.
        if (quotaCtrlMode == null) {
            return new ArrayList<>();
        }
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= region; i++) {
            YearMonth yearMonth = year.atMonth(i);
            // Overwrites the shared BO's happen date; after the loop it stays at the last month
            // scanned.
            reimAmountBO.setHappenDate(yearMonth);
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
            // A month stays open when there is no count limit or fewer bills than the limit; e.g.
            // with limit 2 and one bill, its balance is still checked.
            if (reimAmountBO.getCtrlCount() == 0 || reimbursedBills.size() < reimAmountBO.getCtrlCount()) {
                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                // Only strictly positive balances make a month count as open.
                if (balanceAmount != null && BigDecimal.ZERO.compareTo(balanceAmount) < 0) {
                    // The returned list gets the unpadded month, e.g. "5", while the quota key
                    // gets "05" after the year value.
                    String monthStr = String.valueOf(i);
                    list.add(monthStr);
                    if (i < 10) {
                        monthStr = "0" + monthStr;
                    }
                    balanceList.add(new AmountQueryEntity.MonthQuota(year.getValue() + monthStr, balanceAmount));
                }
            }
        }
        amountRow.getBalanceList().addAll(balanceList);
        return list;
    }

    /**
     * 根据控制额度计算最近未报销的季度，以及剩余额度
     */
    public static List<String> getUnreimbursedQuarters(QuotaAmountBO reimAmountBO, Year year, AmountQueryEntity amountRow) {
        // Collects per-quarter balances, appended to the entity's balance list once the scan ends.
        List<AmountQueryEntity.MonthQuota> balanceList = new ArrayList<>(2);
        // A past year scans 4 quarters; otherwise the scan includes the current quarter, e.g.
        // region 3 in August.
        int region = year.isBefore(Year.now()) ? 4 : (YearMonth.now().getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        if (quotaCtrlMode == null) {
            return new ArrayList<>();
        }
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= region; i++) {
            // Each quarter is evaluated at its last month, e.g. quarter 2 at June.
            YearMonth yearMonth = year.atMonth(i * 3);
            reimAmountBO.setHappenDate(yearMonth);
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
            // Same open-period rule as the monthly helper: no count limit, or fewer bills than the
            // limit, and then a positive balance.
            if (reimAmountBO.getCtrlCount() == 0 || reimbursedBills.size() < reimAmountBO.getCtrlCount()) {
                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                if (balanceAmount != null && BigDecimal.ZERO.compareTo(balanceAmount) < 0) {
                    list.add(String.valueOf(i));
                    // The quota key uses the quarter's first month, e.g. quarter 2 gives m = 4 and
                    // suffix "04", while the returned list holds "2".
                    int m = i * 3 - 2;
                    String monthStr = String.valueOf(m);
                    if (m < 10) {
                        monthStr = "0" + monthStr;
                    }
                    balanceList.add(new AmountQueryEntity.MonthQuota(year.getValue() + monthStr, balanceAmount));
                }
            }
        }
        amountRow.getBalanceList().addAll(balanceList);
        return list;
    }

    /**
     * 将字符串列表转换成字符串， 以区分符分割
     */
    public static String unionArrays(List<String> strs, String split) {
        StringBuilder sb = new StringBuilder();
        // Null or empty input gives an empty string, and one element is returned without a
        // separator.
        if (strs == null || strs.size() == 0) {
            return "";
        }
        if (strs.size() == 1) {
            return strs.get(0);
        }
        strs.forEach(s -> {
            sb.append(s).append(split);
        });
        // Each element gets a trailing separator that is then cut off at its last occurrence, e.g.
        // ["1","2","3"] with "," builds "1,2,3," and returns "1,2,3".
        return sb.subSequence(0, sb.lastIndexOf(split)).toString();
    }

    /**
     * 将数字数组转换成显示语义的数组
     *
     * @param controlmethod B、D 月额度，E 季额度
     */
    public static List<String> convert(List<String> strs, String controlmethod, int year) {
        // Null or empty input is returned itself, not a new list.
        if (strs == null || strs.size() <= 0) {
            return strs;
        }
        String yearab = ResManager.loadKDString("年", "EM-P-174780", "fi-er-business");
        String monthab = ResManager.loadKDString("月", "EM-P-571385", "fi-er-business");
        String quarterab = ResManager.loadKDString("季度", "EM-P-478380", "fi-er-business");
        List<String> result = new ArrayList<>(strs.size());
        for (String item : strs) {
            // Example: item "3" with method B becomes the year, the year label, "3" and the month
            // label; methods other than B, D and E leave items unchanged.
            if (controlmethod.equals("B") || controlmethod.equals("D")) {// 月额度
                item = year + yearab + item + monthab;
            } else if (controlmethod.equals("E")) {
                item = year + yearab + item + quarterab;
            }
            result.add(item);
        }
        return result;
    }
}
