/*
 * Defines a quota control mode: quota, reimbursed amount, balance and reimbursed bills for a
 * person or organisation, with a batch form of the reimbursed query. The default validate combines
 * these per happen-date month. It groups the items by month, sets each month on the shared
 * QuotaAmountBO, checks the reimbursement count limit and then the amount limit, and returns at
 * the first month that goes over.
 */
package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodService;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.model.ReimAmountQuotaAmountBO;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * 额度控制模式
 * 
 */
public interface QuotaCtrlMode {

    /**
     * 对各费用项目进行额度校验
     * 
     * @param expItemAmountBOS
     *            分组后的费用项目数据
     * @param quotaAmountBO
     *            申请人/申请组织 + 日期 + 费用项目
     * @param size
     *            本次新增的报销次数
     * @deprecated
     * @return
     */
    @SdkDeprecated
    public default ReimburseAmountControlResultBO validate(List<ExpItemAmountBO> expItemAmountBOS,
        QuotaAmountBO quotaAmountBO, Integer size) {
        // The control method of the BO decides how the item rows are grouped into year-months.
        QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
        Map<YearMonth, List<ExpItemAmountBO>> yearMonthAmount =
            quotaCtlMethodService.groupListDataByHappenDate(expItemAmountBOS);

        // The count check uses the mode the factory picks for this BO, while the amount checks
        // below call this instance's own methods.
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);

        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        result.setOver(false);
        // In the shown code, only the item name is read from this record, and only for the count
        // message.
        DynamicObject expItem = BusinessDataServiceHelper.loadSingleFromCache(quotaAmountBO.getExpenseItemId(),
            "er_expenseitemedit",
            "isreimburseamountctl,reimctltype,reimburseamountctlmethod,name,reimburseamountctlcount");

        for (Map.Entry<YearMonth, List<ExpItemAmountBO>> entry : yearMonthAmount.entrySet()) {
            YearMonth yearMonth = entry.getKey();
            List<ExpItemAmountBO> amountList = entry.getValue();
            // This changes the caller's BO: every later call in this pass sees this month, and
            // after return it holds the last month processed.
            quotaAmountBO.setHappenDate(yearMonth);
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(quotaAmountBO);
            // A control count of 0 means no count limit. Example: 2 bills already reimbursed, size
            // 1 and a limit of 2 give 3 > 2, so the result is over.
            if (quotaAmountBO.getCtrlCount() != 0
                && reimbursedBills.size() + size > quotaAmountBO.getCtrlCount()) {
                result.setOver(true);
                List<String> billNos = reimbursedBills.stream().map(e -> e.getBillno()).collect(Collectors.toList());
                String msg = String.format(
                    ResManager.loadKDString("“%1$s”已报销%2$s次（单号：%3$s），当前报销超出限制次数。",
                        "QuotaCtrlMode_0", "fi-er-business"),
                    ((OrmLocaleValue) expItem.get("name")).getDefaultItem(), String.valueOf(reimbursedBills.size()),
                    String.join(",", billNos));
                result.setSelfMsg(msg);
                // Leaving the loop here returns the result with over set and the message filled,
                // without any amount check.
                break;
            }

            BigDecimal quotaAmount = getQuotaAmount(quotaAmountBO);
            // 如果额度为空，则不去管控已报销的数据
            if (quotaAmount == null && "2".equals(quotaAmountBO.getCtrlType())) {
                result.setOver(false);
                continue;
            }
            if (quotaAmount == null) {
                result.setInTable(false);
                quotaAmount = BigDecimal.ZERO;
            } else {
                result.setInTable(true);
            }
            BigDecimal reimedAmount = getReimedAmount(quotaAmountBO);
            // Floored at zero, so an overspent month gives a balance of 0, not a negative one.
            BigDecimal balanceAmount = quotaAmount.subtract(reimedAmount).max(BigDecimal.ZERO);

            // 费用项目的金额
            BigDecimal amount = BigDecimal.ZERO;
            // Amounts add up in list order, and the index of the first item whose running total
            // passes the balance is recorded. Example: balance 500 and items 200, 250, 100 give
            // totals 200, 450, 550, so the third item is reported.
            for (int i = 0; i < amountList.size(); i++) {
                ExpItemAmountBO amountItem = amountList.get(i);
                amount = amount.add(amountItem.getAmount());
                // 如果超限
                if (balanceAmount.compareTo(amount) < 0) {
                    result.setOver(true);
                    result.setBalanceAmount(balanceAmount);
                    result.setTotalAmount(quotaAmount);
                    result.setBalanceAmount(balanceAmount);
                    result.setCurrencyId(quotaAmountBO.getCurrencyId());
                    result.setExpenseItemId(quotaAmountBO.getExpenseItemId());
                    result.setReimbursePeriod(String
                        .format(ResManager.loadKDString("%s月", "QuotaCtrlMode_1", "fi-er-business"),
                            yearMonth.getMonthValue()));
                    result.setInTable(true);

                    result.setOverIndex(amountItem.getIndex());
                    // Control mode "1" names the applicant user and "2" names the applying
                    // organisation; any other value leaves the name unset.
                    if ("1".equals(quotaAmountBO.getCtrlMode())) {// 申请人
                        result.setReimUserOrDeptName(ReimburseControlUtils.getUserName(quotaAmountBO.getUserOrDeptId()));
                    }
                    if ("2".equals(quotaAmountBO.getCtrlMode())) {// 申请组织
                        result.setReimUserOrDeptName(ReimburseControlUtils.getOrgName(quotaAmountBO.getUserOrDeptId()));
                    }
                    break;
                }
            }
            // 如果超限直接返回了
            if (result.isOver()) {
                return result;
            }
        }
        return result;
    }

    /**
     * 查询全年额度各月信息
     * 
     * @param quotaAmountBO
     *            申请人/申请组织 +费用项目(多个) + 周期 + 币种
     * @deprecated
     */
    @SdkDeprecated
    public Map<Month, BigDecimal> getMonthQuotaAmount(QuotaAmountBO quotaAmountBO);

    /**
     * 查询该申请人或组织该费用项目该周期下的人员额度金额
     * 
     * @param quotaAmountBO
     *            申请人/申请组织 +费用项目 + 周期 + 币种
     * @deprecated
     */
    @SdkDeprecated
    public BigDecimal getQuotaAmount(QuotaAmountBO quotaAmountBO);

    /**
     * 查询已报销的金额
     * 
     * @param quotaAmountBO
     *            申请人/申请组织 + 费用项目 + 日期 +币种
     * @return
     */
    public BigDecimal getReimedAmount(QuotaAmountBO quotaAmountBO);

    /**
     * 单据剩余信息
     * 
     * @param quotaAmountBO
     * @return
     */
    public BigDecimal getBalanceAmount(QuotaAmountBO quotaAmountBO);

    /**
     * 查询该申请人或组织该费用项目该周期下的已报销单据
     * 
     * @param quotaAmountBO
     *            申请人/申请组织 +费用项目 +币种 + 周期
     * @return
     * @deprecated
     */
    @SdkDeprecated
    public List<ReimburseAmountDetailBean> getReimbursedBills(QuotaAmountBO quotaAmountBO);

    /**
     * 查询已报销的金额
     * 
     * @param quotaAmountBOList
     * @return
     */
    public List<ReimAmountQuotaAmountBO> getReimedAmount(List<QuotaAmountBO> quotaAmountBOList);

}
