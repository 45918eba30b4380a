/*
 * Implements department-level quota control. The quota comes from the department quota methods of
 * a QuotaQueryService. The reimbursed amount is the sum of the daily-report amount, an
 * extension-point amount and, when the standard quota query is on, one query per bill type listed
 * in the BO's department control bills. Each calculation first asks the control-method service
 * named by the BO for the start and end of the happen-date period, and every source uses that same
 * period. Reimbursed-bill details come from the same sources as the amount, and the balance is the
 * quota minus the reimbursed amount.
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

import kd.fi.er.business.daily.amount.service.util.DailyAmountUtils;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodService;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.model.ReimAmountQuotaAmountBO;
import kd.fi.er.business.reimamountctl.quota.QuotaQueryService;
import kd.fi.er.business.reimamountctl.reimed.ExpenseReimedQueryServiceImpl;
import kd.fi.er.business.reimamountctl.reimed.PublicExpenseReimedQueryServiceImpl;
import kd.fi.er.business.reimamountctl.reimed.ReimedQueryService;
import kd.fi.er.business.reimamountctl.reimed.TripCardGridReimedQueryServiceImpl;
import kd.fi.er.business.reimamountctl.reimed.TripReimedQueryServiceImpl;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 部门维度额度控制：额度取部门额度（er_dept_reimctl），已报销金额按部门控制的单据类型（1报销单、2差旅报销单、
 * 3对公支付报销单、4差旅网格单据）汇总，另加日报金额和扩展金额。
 */
public class DeptQuotaCtrlMode implements QuotaCtrlMode {

    /**
     * Anonymous subclass with an empty body, so only the interface's default department quota
     * methods run; it has no fields and is shared by every instance.
     */
    private static final QuotaQueryService QUOTA_QUERY_SERVICE = new QuotaQueryService() {
    };

    @Override
    public Map<Month, BigDecimal> getMonthQuotaAmount(QuotaAmountBO quotaAmountBO) {
        return QUOTA_QUERY_SERVICE.getDeptMonthQuotaAmount(quotaAmountBO);
    }

    @Override
    public BigDecimal getQuotaAmount(QuotaAmountBO quotaAmountBO) {
        return QUOTA_QUERY_SERVICE.getDeptQuotaAmount(quotaAmountBO);
    }

    @Override
    public BigDecimal getReimedAmount(QuotaAmountBO quotaAmountBO) {
        // Map keyed "start" and "end"; the same two bounds go to every source, so all the partial
        // sums cover the same dates.
        Map<String, LocalDate> happenDatePeriod = genHappenDatePeriod(quotaAmountBO);
        // 日报金额
        BigDecimal extAmount = DailyAmountUtils.getDeptReimbursedAmountBetween(quotaAmountBO.getCompanyId(),
            quotaAmountBO.getUserOrDeptId(), quotaAmountBO.getExpenseItemId(), quotaAmountBO.getCurrencyId(),
            happenDatePeriod.get("start"), happenDatePeriod.get("end"), quotaAmountBO.getNotInIds(),
            Maps.newHashMapWithExpectedSize(0));
        // 扩展金额
        BigDecimal extBosAmount = ErExtHelper.invokeExpandAmount(extParams(quotaAmountBO, happenDatePeriod, "dept"),
            ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(), "getDeptReimbursedAmountBetween");
        // The daily and extension amounts are counted in every case; the per-bill-type amounts
        // below are added only when the standard quota query is switched on.
        BigDecimal reimedAmount = extAmount.add(extBosAmount);
        if (ErStdConfig.standardQuotaQuery()) {
            // One service for each control bill code; a null or empty code list adds nothing,
            // which leaves the daily plus extension total.
            for (ReimedQueryService service : ctlBillServices(quotaAmountBO)) {
                reimedAmount = reimedAmount.add(service.queryDeptReimedAmount(quotaAmountBO));
            }
        }
        return reimedAmount;
    }

    @Override
    public List<ReimAmountQuotaAmountBO> getReimedAmount(List<QuotaAmountBO> quotaAmountBOList) {
        List<ReimAmountQuotaAmountBO> result = new ArrayList<>(quotaAmountBOList.size());
        for (QuotaAmountBO quotaAmountBO : quotaAmountBOList) {
            // A row without an expense item gets zero and runs no query; the result keeps one
            // entry per input, in input order.
            BigDecimal reimedAmount = quotaAmountBO.getExpenseItemId() == null ? BigDecimal.ZERO : getReimedAmount(quotaAmountBO);
            result.add(new ReimAmountQuotaAmountBO(quotaAmountBO, reimedAmount));
        }
        return result;
    }

    /**
     * 剩余额度，不小于0；没有额度时为null
     */
    @Override
    public BigDecimal getBalanceAmount(QuotaAmountBO quotaAmountBO) {
        BigDecimal quotaAmount = getQuotaAmount(quotaAmountBO);
        // Returns before any reimbursed-amount query runs when there is no quota.
        if (quotaAmount == null) {
            return null;
        }
        // Example: with a quota of 1000 and 1200 reimbursed, the subtraction gives -200 and max
        // raises it to 0; with 300 reimbursed the result is 700.
        return quotaAmount.subtract(getReimedAmount(quotaAmountBO)).max(BigDecimal.ZERO);
    }

    @Override
    public List<ReimburseAmountDetailBean> getReimbursedBills(QuotaAmountBO quotaAmountBO) {
        // Uses the same period and sources as the single-BO getReimedAmount: daily details, then
        // extension details, then per-bill-type details when the standard query is on.
        Map<String, LocalDate> happenDatePeriod = genHappenDatePeriod(quotaAmountBO);
        List<ReimburseAmountDetailBean> reimedBills = new ArrayList<>();
        // 日报明细
        reimedBills.addAll(DailyAmountUtils.getDeptReimbursedAmountDetailBetween(quotaAmountBO.getCompanyId(),
            quotaAmountBO.getUserOrDeptId(), quotaAmountBO.getExpenseItemId(), quotaAmountBO.getCurrencyId(),
            happenDatePeriod.get("start"), happenDatePeriod.get("end"), quotaAmountBO.getNotInIds(),
            Maps.newHashMapWithExpectedSize(0)));
        // 扩展明细
        reimedBills.addAll(ErExtHelper.invokeExpandAmountDetail(extParams(quotaAmountBO, happenDatePeriod, "deptid"),
            ErExtcaseEnum.ER_EXTCASE_REIMBURSE_AMOUNT.getCode(), "getDeptReimbursedAmountDetailBetween"));
        if (ErStdConfig.standardQuotaQuery()) {
            for (ReimedQueryService service : ctlBillServices(quotaAmountBO)) {
                reimedBills.addAll(service.queryDeptReimedBill(quotaAmountBO));
            }
        }
        return reimedBills;
    }

    private static Map<String, LocalDate> genHappenDatePeriod(QuotaAmountBO quotaAmountBO) {
        // The control method stored on the BO selects the service that turns the BO into its
        // start/end period.
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        return quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
    }

    /**
     * Builds the parameter map for the extension point, with notInIds under existids. The
     * department id goes under deptKey, which getReimedAmount passes as "dept" and
     * getReimbursedBills passes as "deptid".
     */
    private static Map<String, Object> extParams(QuotaAmountBO quotaAmountBO, Map<String, LocalDate> happenDatePeriod, String deptKey) {
        Map<String, Object> paramExt = new HashMap<>();
        paramExt.put("company", quotaAmountBO.getCompanyId());
        paramExt.put(deptKey, quotaAmountBO.getUserOrDeptId());
        paramExt.put("expenseitem", quotaAmountBO.getExpenseItemId());
        paramExt.put("currency", quotaAmountBO.getCurrencyId());
        paramExt.put("begindate", happenDatePeriod.get("start"));
        paramExt.put("enddate", happenDatePeriod.get("end"));
        paramExt.put("existids", quotaAmountBO.getNotInIds());
        return paramExt;
    }

    /**
     * 部门控制的单据类型对应的已报销查询
     */
    private static List<ReimedQueryService> ctlBillServices(QuotaAmountBO quotaAmountBO) {
        // Codes are matched as strings, and new service objects are built on each call. The order
        // is fixed whatever order the list has: a list of "3","1" yields the expense service first
        // and the public payment service second, and detail lists follow that order.
        List<ReimedQueryService> services = new ArrayList<>(4);
        List<String> deptCtlBill = quotaAmountBO.getDeptCtlBill();
        if (deptCtlBill == null) {
            return services;
        }
        if (deptCtlBill.contains("1")) {
            services.add(new ExpenseReimedQueryServiceImpl());// 报销单
        }
        if (deptCtlBill.contains("2")) {
            services.add(new TripReimedQueryServiceImpl());// 差旅报销单
        }
        if (deptCtlBill.contains("3")) {
            services.add(new PublicExpenseReimedQueryServiceImpl());// 对公支付报销单
        }
        if (deptCtlBill.contains("4")) {
            services.add(new TripCardGridReimedQueryServiceImpl());// 差旅网格单据
        }
        return services;
    }
}
