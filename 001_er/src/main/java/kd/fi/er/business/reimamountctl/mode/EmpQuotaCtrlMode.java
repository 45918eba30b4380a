/*
 * Works out, for one employee, expense item and currency over a period, the quota, the amount
 * already reimbursed, the balance left and the reimbursed bills. The quota is read from
 * EmpQuotaQueryServiceImpl. The reimbursed amount always adds the daily-report amount and the
 * amount from the reimburse-amount extension case. When ErStdConfig.standardQuotaQuery() is on, it
 * also adds totals from one query service per bill-type code ("1" to "4") listed in getEmpCtlBill.
 * The period comes from the QuotaCtlMethodService that QuotaCtlMethodFactory picks for the row's
 * control method, and it is read by the keys "start" and "end". The batch variant queries each
 * bill-type service once for all rows and joins the results back by reimburseamountrowID, keeping
 * the input order.
 */
package kd.fi.er.business.reimamountctl.mode;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.er.business.daily.amount.service.util.DailyAmountUtils;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodService;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.model.ReimAmountQuotaAmountBO;
import kd.fi.er.business.reimamountctl.quota.EmpQuotaQueryServiceImpl;
import kd.fi.er.business.reimamountctl.quota.QuotaQueryService;
import kd.fi.er.business.reimamountctl.reimed.ExpenseReimedQueryServiceImpl;
import kd.fi.er.business.reimamountctl.reimed.PublicExpenseReimedQueryServiceImpl;
import kd.fi.er.business.reimamountctl.reimed.ReimedQueryService;
import kd.fi.er.business.reimamountctl.reimed.TripCardGridReimedQueryServiceImpl;
import kd.fi.er.business.reimamountctl.reimed.TripReimedQueryServiceImpl;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 人员维度额度控制
 */
public class EmpQuotaCtrlMode implements QuotaCtrlMode {
    /**
     * Builds a new EmpQuotaQueryServiceImpl on every call, so nothing is kept between calls; the
     * per-month quota map comes straight from it.
     */
    @Override
    public Map<Month, BigDecimal> getMonthQuotaAmount(QuotaAmountBO quotaAmountBO) {
        QuotaQueryService empQuotaQueryService = new EmpQuotaQueryServiceImpl();
        return empQuotaQueryService.getEmpMonthQuotaAmount(quotaAmountBO);
    }

    /**
     * Returns the employee quota unchanged. A null result is passed through rather than turned
     * into zero, so getBalanceAmount and validate can tell a missing quota apart from a quota of
     * 0.
     */
    @Override
    public BigDecimal getQuotaAmount(QuotaAmountBO quotaAmountBO) {
        // 查询人员额度
        QuotaQueryService empQuotaQueryService = new EmpQuotaQueryServiceImpl();
        BigDecimal quotaAmount = empQuotaQueryService.getEmpQuotaAmount(quotaAmountBO);
        if (quotaAmount == null) {
            return null;
        }
        return quotaAmount;
    }

    /**
     * 查询已报销的金额：按人员控制单据类型汇总报销单，差旅报销单，对公支付报销单，差旅网格单据，另加日报金额和扩展金额
     */
    @Override
    public BigDecimal getReimedAmount(QuotaAmountBO quotaAmountBO) {
        // Starts at zero so that bill-type totals can be added one by one; when standard query is
        // off, this value is replaced by the daily plus extension sum further down.
        BigDecimal reimedAmount = BigDecimal.ZERO;
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        // The period depends on the control method of this row; "start" and "end" bound the happen
        // dates used by both the daily-report query and the extension call.
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        // 日报金额
        BigDecimal extAmount = DailyAmountUtils.getEmployeeReimbursedAmountBetween(quotaAmountBO.getCompanyId(),
            quotaAmountBO.getUserOrDeptId(), quotaAmountBO.getExpenseItemId(), quotaAmountBO.getCurrencyId(),
            happenDatePeriod.get("start"), happenDatePeriod.get("end"), quotaAmountBO.getNotInIds(),
            Maps.newHashMapWithExpectedSize(0));
        // 扩展金额
        Map<String, Object> paramExt = new HashMap<>();
        // The extension receives the same company, user, item, currency, period and excluded ids
        // (getNotInIds under "existids") as the daily-report query, so both count over the same
        // window and skip the same bills.
        paramExt.put("company", quotaAmountBO.getCompanyId());
        paramExt.put("userid", quotaAmountBO.getUserOrDeptId());
        paramExt.put("expenseitem", quotaAmountBO.getExpenseItemId());
        paramExt.put("currency", quotaAmountBO.getCurrencyId());
        paramExt.put("begindate", happenDatePeriod.get("start"));
        paramExt.put("enddate", happenDatePeriod.get("end"));
        paramExt.put("existids", quotaAmountBO.getNotInIds());
        // Both the daily-report amount and the extension amount are computed before the config
        // check because they are counted in either branch.
        BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(paramExt,
            ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(), "getEmployeeReimbursedAmountBetween");

        // With standard query on, the result is the bill-type totals plus daily plus extension;
        // with it off, only daily plus extension count.
        if (ErStdConfig.standardQuotaQuery()) {
            List<String> empCtlBill = quotaAmountBO.getEmpCtlBill();
            // A null bill-type list adds no bill totals, but the daily and extension amounts are
            // still added below.
            if (empCtlBill != null) {
                // A row may list several codes, and each code listed adds its service's total.
                // Example: codes ["1","4"] with expense 300, grid 50, daily 20 and extension 0
                // give 370.
                if (empCtlBill.contains("1")) {
                    ReimedQueryService expenseReimedAmountService = new ExpenseReimedQueryServiceImpl();// 报销单
                    reimedAmount = reimedAmount.add(expenseReimedAmountService.queryEmpReimedAmount(quotaAmountBO));
                }
                if (empCtlBill.contains("2")) {
                    ReimedQueryService tripReimedAmountService = new TripReimedQueryServiceImpl();// 差旅报销单
                    reimedAmount = reimedAmount.add(tripReimedAmountService.queryEmpReimedAmount(quotaAmountBO));
                }
                if (empCtlBill.contains("3")) {
                    ReimedQueryService publicExpenseReimedQueryService = new PublicExpenseReimedQueryServiceImpl();// 对公支付报销单
                    reimedAmount =
                        reimedAmount.add(publicExpenseReimedQueryService.queryEmpReimedAmount(quotaAmountBO));
                }
                if (empCtlBill.contains("4")) {
                    ReimedQueryService tripCardGridReimedQueryService = new TripCardGridReimedQueryServiceImpl();// 差旅网格单据
                    reimedAmount =
                        reimedAmount.add(tripCardGridReimedQueryService.queryEmpReimedAmount(quotaAmountBO));
                }
            }
            // 日报金额
            reimedAmount = reimedAmount.add(extAmount);

            // 扩展金额
            reimedAmount = reimedAmount.add(extBosAmount);
        } else {
            // Example: daily 20 and extension 5 give 25, whatever bill-type codes the row lists.
            reimedAmount = extAmount.add(extBosAmount);
        }

        return reimedAmount;
    }

    /**
     * 批量查询已报销的金额：按人员控制单据类型汇总报销单，差旅报销单，对公支付报销单，差旅网格单据，另加日报金额和扩展金额
     */
    @Override
    public List<ReimAmountQuotaAmountBO> getReimedAmount(List<QuotaAmountBO> quotaAmountBOList) {
        // The output holds one entry per input row, in input order, built in the second loop.
        List<ReimAmountQuotaAmountBO> reimAmountQuotaAmountBOList = new ArrayList<>(quotaAmountBOList.size());
        // These two lists are positional: entry i always belongs to input row i, including rows
        // without an expense item, and the second loop reads them by that index.
        List<BigDecimal> extBosAmountList = new ArrayList<>();
        List<BigDecimal> extAmountList = new ArrayList<>();
        // Rows are gathered per bill type so that each service runs a single batch query instead
        // of one query per row.
        List<QuotaAmountBO> expenseReimedQueryList = new ArrayList<>();
        List<QuotaAmountBO> tripReimedQueryList = new ArrayList<>();
        List<QuotaAmountBO> tripCardGridReimedQueryList = new ArrayList<>();// 差旅网格单据
        List<QuotaAmountBO> publicExpenseReimedQueryList = new ArrayList<>();
        // The config is read once so that both loops follow the same setting.
        boolean standardQuotaQuery = ErStdConfig.standardQuotaQuery();
        int boListSize = quotaAmountBOList.size();
        for (int i = 0; i < boListSize; i++) {
            QuotaAmountBO quotaAmountBO = quotaAmountBOList.get(i);
            // Rows without an expense item get zero daily and extension amounts and never join a
            // bill-type list, so their result is 0.
            if (quotaAmountBO.getExpenseItemId() != null) {
                // 计算发生日期区间
                QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
                Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
                // A row without a period has no date bound, as in the bill-type batch queries.
                if (happenDatePeriod == null) {
                    happenDatePeriod = new HashMap<>(0);
                }
                // 日报金额
                BigDecimal extAmount = DailyAmountUtils.getEmployeeReimbursedAmountBetween(
                    quotaAmountBO.getCompanyId(), quotaAmountBO.getUserOrDeptId(),
                    quotaAmountBO.getExpenseItemId(), quotaAmountBO.getCurrencyId(),
                    happenDatePeriod.get("start"), happenDatePeriod.get("end"), quotaAmountBO.getNotInIds(),
                    Maps.newHashMapWithExpectedSize(0));
                // 扩展金额
                Map<String, Object> paramExt = new HashMap<>();
                paramExt.put("company", quotaAmountBO.getCompanyId());
                paramExt.put("userid", quotaAmountBO.getUserOrDeptId());
                paramExt.put("expenseitem", quotaAmountBO.getExpenseItemId());
                paramExt.put("currency", quotaAmountBO.getCurrencyId());
                paramExt.put("begindate", happenDatePeriod.get("start"));
                paramExt.put("enddate", happenDatePeriod.get("end"));
                paramExt.put("existids", quotaAmountBO.getNotInIds());
                BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(paramExt,
                    ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(), "getEmployeeReimbursedAmountBetween");
                // Both amounts are appended in the same step on either branch, which keeps the two
                // lists aligned with the input index.
                extBosAmountList.add(extBosAmount);
                extAmountList.add(extAmount);
                // A row joins every list whose code it contains; its per-type totals are summed
                // again in the second loop.
                if (standardQuotaQuery) {
                    List<String> empCtlBill = quotaAmountBO.getEmpCtlBill();
                    if (empCtlBill != null) {
                        if (empCtlBill.contains("1")) {
                            expenseReimedQueryList.add(quotaAmountBO);// 报销单
                        }
                        if (empCtlBill.contains("2")) {
                            tripReimedQueryList.add(quotaAmountBO);// 差旅报销单
                        }
                        if (empCtlBill.contains("3")) {
                            publicExpenseReimedQueryList.add(quotaAmountBO);// 对公支付报销单
                        }
                        if (empCtlBill.contains("4")) {
                            tripCardGridReimedQueryList.add(quotaAmountBO);// 差旅网格单据
                        }
                    }
                }
            } else {
                extBosAmountList.add(BigDecimal.ZERO);
                extAmountList.add(BigDecimal.ZERO);
            }
        }

        // Each service is called even when its list is empty; the service decides what an empty
        // list returns.
        ReimedQueryService expenseReimedAmountService = new ExpenseReimedQueryServiceImpl();// 报销单
        List<ReimAmountQuotaAmountBO> expenseReimedtList =
            expenseReimedAmountService.queryEmpReimedAmount(expenseReimedQueryList);
        ReimedQueryService tripReimedAmountService = new TripReimedQueryServiceImpl();// 差旅报销单
        List<ReimAmountQuotaAmountBO> tripReimedList =
            tripReimedAmountService.queryEmpReimedAmount(tripReimedQueryList);
        ReimedQueryService tripCardGridService = new TripCardGridReimedQueryServiceImpl();// 差旅网格单据
        List<ReimAmountQuotaAmountBO> tripCardGridReimedList =
            tripCardGridService.queryEmpReimedAmount(tripCardGridReimedQueryList);
        ReimedQueryService publicExpenseReimedQueryService = new PublicExpenseReimedQueryServiceImpl();// 对公支付报销单
        List<ReimAmountQuotaAmountBO> publicExpenseReimedList =
            publicExpenseReimedQueryService.queryEmpReimedAmount(publicExpenseReimedQueryList);
        // Totals are keyed by reimburseamountrowID, so row ids must be distinct within each
        // service result, because Collectors.toMap fails on a duplicate key.
        Map<Long, BigDecimal> expenseReimedAmount = expenseReimedtList.stream().collect(
            Collectors.toMap(e -> e.getQuotaAmountBO().getReimburseamountrowID(), ReimAmountQuotaAmountBO::getReimAmount));
        Map<Long, BigDecimal> tripReimedAmount = tripReimedList.stream().collect(
            Collectors.toMap(e -> e.getQuotaAmountBO().getReimburseamountrowID(), ReimAmountQuotaAmountBO::getReimAmount));
        Map<Long, BigDecimal> tripCardGridReimedAmount = tripCardGridReimedList.stream()
            .collect(Collectors.toMap(e -> e.getQuotaAmountBO().getReimburseamountrowID(), ReimAmountQuotaAmountBO::getReimAmount));
        Map<Long, BigDecimal> publicExpenseReimedAmount = publicExpenseReimedList.stream().collect(
            Collectors.toMap(e -> e.getQuotaAmountBO().getReimburseamountrowID(), ReimAmountQuotaAmountBO::getReimAmount));
        // Second pass: joins the per-type totals back to each row by its row id and adds that
        // row's daily and extension amounts.
        for (int i = 0; i < boListSize; i++) {
            QuotaAmountBO quotaAmountBO = quotaAmountBOList.get(i);
            BigDecimal reimedAmount = BigDecimal.ZERO;
            BigDecimal extBosAmount = extBosAmountList.get(i);
            BigDecimal extAmount = extAmountList.get(i);
            if (quotaAmountBO.getExpenseItemId() != null) {
                if (standardQuotaQuery) {
                    List<String> empCtlBill = quotaAmountBO.getEmpCtlBill();
                    if (empCtlBill != null) {
                        // A missing key means the row was not sent to that service or the service
                        // returned no total for it, and it adds nothing. The codes are not checked
                        // again here; being present in the map is enough.
                        if (expenseReimedAmount.get(quotaAmountBO.getReimburseamountrowID()) != null) {
                            reimedAmount = reimedAmount
                                .add(expenseReimedAmount.get(quotaAmountBO.getReimburseamountrowID()));
                        }
                        if (tripReimedAmount.get(quotaAmountBO.getReimburseamountrowID()) != null) {
                            reimedAmount = reimedAmount
                                .add(tripReimedAmount.get(quotaAmountBO.getReimburseamountrowID()));
                        }
                        if (tripCardGridReimedAmount.get(quotaAmountBO.getReimburseamountrowID()) != null) {
                            reimedAmount = reimedAmount
                                .add(tripCardGridReimedAmount.get(quotaAmountBO.getReimburseamountrowID()));
                        }
                        if (publicExpenseReimedAmount.get(quotaAmountBO.getReimburseamountrowID()) != null) {
                            reimedAmount = reimedAmount
                                .add(publicExpenseReimedAmount.get(quotaAmountBO.getReimburseamountrowID()));
                        }
                    }
                    // 日报金额
                    reimedAmount = reimedAmount.add(extAmount);

                    // 扩展金额
                    reimedAmount = reimedAmount.add(extBosAmount);
                } else {
                    // Same rule as the single-row method: standard query off means daily plus
                    // extension only.
                    reimedAmount = extAmount.add(extBosAmount);
                }
            } else {
                reimedAmount = extAmount.add(extBosAmount);
            }

            // Pairs the original input object with its total so callers can match results without
            // relying on the row id.
            ReimAmountQuotaAmountBO reimAmountQuotaAmountBO =
                new ReimAmountQuotaAmountBO(quotaAmountBO, reimedAmount);
            reimAmountQuotaAmountBOList.add(reimAmountQuotaAmountBO);
        }

        return reimAmountQuotaAmountBOList;
    }

    /**
     * 单据剩余金额
     * 
     * @param quotaAmountBO
     * @return
     */

    @Override
    public BigDecimal getBalanceAmount(QuotaAmountBO quotaAmountBO) {
        // A null quota returns null before any reimbursed query runs. Otherwise the result is
        // quota minus reimbursed, floored at zero. Example: 1000 - 370 = 630; 1000 - 1200 gives 0,
        // not -200.
        BigDecimal quotaAmount = getQuotaAmount(quotaAmountBO);
        if (quotaAmount == null) {
            return null;
        }
        BigDecimal reimedAmount = getReimedAmount(quotaAmountBO);
        return quotaAmount.subtract(reimedAmount).max(BigDecimal.ZERO);
    }

    /**
     * Collects the reimbursed bills for the row's period: daily-report details first, then
     * extension details, then, if standard query is on, bills from each listed bill type. validate
     * compares the size of this list with the control count.
     */
    @Override
    public List<ReimburseAmountDetailBean> getReimbursedBills(QuotaAmountBO quotaAmountBO) {
        List<ReimburseAmountDetailBean> reimedBills = new ArrayList<>();
        // 计算发生日期区间
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        // The same control-method period as in getReimedAmount, so the bill list and the amount
        // cover the same dates.
        Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
        // 日报明细
        List<ReimburseAmountDetailBean> exAmountDetail =
            DailyAmountUtils.getEmployeeReimbursedAmountDetailBetween(quotaAmountBO.getCompanyId(),
                quotaAmountBO.getUserOrDeptId(), quotaAmountBO.getExpenseItemId(), quotaAmountBO.getCurrencyId(),
                happenDatePeriod.get("start"), happenDatePeriod.get("end"), quotaAmountBO.getNotInIds(),
                Maps.newHashMapWithExpectedSize(0));
        // 扩展明细
        Map<String, Object> paramExt = new HashMap<>();
        paramExt.put("company", quotaAmountBO.getCompanyId());
        paramExt.put("userid", quotaAmountBO.getUserOrDeptId());
        paramExt.put("expenseitem", quotaAmountBO.getExpenseItemId());
        paramExt.put("currency", quotaAmountBO.getCurrencyId());
        paramExt.put("begindate", happenDatePeriod.get("start"));
        paramExt.put("enddate", happenDatePeriod.get("end"));
        paramExt.put("existids", quotaAmountBO.getNotInIds());
        List<ReimburseAmountDetailBean> extBosDetail = ErExtHelper.invokeExpandAmountDetail(paramExt,
            ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(), "getEmployeeReimbursedAmountDetailBetween");
        // Daily and extension details are added whatever the config, just as their amounts are
        // counted in both branches of getReimedAmount.
        reimedBills.addAll(exAmountDetail);
        reimedBills.addAll(extBosDetail);

        if (ErStdConfig.standardQuotaQuery()) {
            List<String> empCtlBill = quotaAmountBO.getEmpCtlBill();
            // A null code list adds no bill-type bills; the bills added earlier stay in the
            // result.
            if (empCtlBill != null) {
                if (empCtlBill.contains("1")) {
                    ReimedQueryService expenseReimedAmountService = new ExpenseReimedQueryServiceImpl();// 报销单
                    List<ReimburseAmountDetailBean> expenseReimedBills =
                        expenseReimedAmountService.queryEmpReimedBill(quotaAmountBO);
                    reimedBills.addAll(expenseReimedBills);
                }
                if (empCtlBill.contains("2")) {
                    ReimedQueryService tripReimedAmountService = new TripReimedQueryServiceImpl();// 差旅报销单
                    List<ReimburseAmountDetailBean> tripReimedBills =
                        tripReimedAmountService.queryEmpReimedBill(quotaAmountBO);
                    reimedBills.addAll(tripReimedBills);
                }
                if (empCtlBill.contains("3")) {
                    ReimedQueryService publicExpenseReimedQueryService =
                        new PublicExpenseReimedQueryServiceImpl();// 对公支付报销单
                    List<ReimburseAmountDetailBean> tripReimedBills =
                        publicExpenseReimedQueryService.queryEmpReimedBill(quotaAmountBO);
                    reimedBills.addAll(tripReimedBills);
                }
                if (empCtlBill.contains("4")) {
                    ReimedQueryService tripReimedAmountService = new TripCardGridReimedQueryServiceImpl();// 差旅网格单据
                    List<ReimburseAmountDetailBean> tripReimedBills =
                        tripReimedAmountService.queryEmpReimedBill(quotaAmountBO);
                    reimedBills.addAll(tripReimedBills);
                }
            }

        }
        return reimedBills;
    }
}
