/*
 * Carries the outcome of a reimbursement quota check: whether the amount is over, the quota, the
 * remaining balance, and the currency, expense item, period and person or department it applies
 * to. getOverDesc turns an over result into a localized message. It queries the expense item name,
 * builds a CurrencyBO for name and precision, rounds the amounts and formats them through
 * ErCommonUtils. The isInTable flag adds a no-quota notice, and overIndex picks one of three
 * message templates.
 */
package kd.fi.er.business.daily.service.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 报销额度校验结果
 *
 */
public class ReimburseAmountControlResultBO implements Serializable {

    private static final long serialVersionUID = -1877158728709230038L;

    /**
     * Leaves isInTable false, so getOverDesc appends the no-quota notice unless setInTable(true)
     * is called.
     */
    public ReimburseAmountControlResultBO() {

    }

    /**
     * Marks the result as backed by a quota row; all other fields take the given values.
     */
    public ReimburseAmountControlResultBO(boolean isOver, BigDecimal totalAmount, BigDecimal balanceAmount,
                                          Long currencyId, Long expenseItemId, String reimbursePeriod, String reimUserOrDeptName) {
        this.isOver = isOver;
        this.totalAmount = totalAmount;
        this.balanceAmount = balanceAmount;
        this.currencyId = currencyId;
        this.expenseItemId = expenseItemId;
        this.reimbursePeriod = reimbursePeriod;
        this.reimUserOrDeptName = reimUserOrDeptName;
        this.isInTable = true;
    }

    /**
     * 是否超过
     */
    private boolean isOver;
    /**
     * 可用额度
     */
    private BigDecimal totalAmount;

    /**
     * 剩余额度
     */
    private BigDecimal balanceAmount;

    /**
     * 币别
     */
    private Long currencyId;

    /**
     * 费用项目
     */
    private Long expenseItemId;

    /**
     * 报销期间
     */
    private String reimbursePeriod;

    /**
     * 个人或部门
     */
    private String reimUserOrDeptName;

    /**
     * False means no quota row stands behind this result, and getOverDesc then adds the
     * getNoQuotaMsg text after a full-width comma.
     */
    private boolean isInTable;

    /**
     * Only stored and returned by this class.
     */
    private String selfMsg;

    /**
     * 超期额度行的索引
     */
    private Integer overIndex;

    /**
     * 是否超出额度
     */
    @SdkDeprecated
    public boolean isOver() {
        return isOver;
    }

    public void setOver(boolean over) {
        isOver = over;
    }

    public int getOverIndex() {
        return overIndex;
    }

    public void setOverIndex(int overIndex) {
        this.overIndex = overIndex;
    }

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(BigDecimal balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public String getReimbursePeriod() {
        return reimbursePeriod;
    }

    public String getReimUserOrDeptName() {
        return reimUserOrDeptName;
    }

    public void setReimUserOrDeptName(String reimUserOrDeptName) {
        this.reimUserOrDeptName = reimUserOrDeptName;
    }

    public void setReimbursePeriod(String reimbursePeriod) {
        this.reimbursePeriod = reimbursePeriod;
    }

    @SdkDeprecated
    public static String getNoQuotaMsg() {
        // Loads the localized text under key ReimburseAmountControlResultBO_3 from the
        // fi-er-business resources.
        return ResManager.loadKDString("未查询到额度数据，请先维护额度。", "ReimburseAmountControlResultBO_3", "fi-er-business", new Object[0]);

    }

    @SdkDeprecated
    public String getOverDesc() {
        // A result that is not over gives an empty string without running any query.
        if (!isOver) {
            return "";
        }
        // Only the name of the expense item is selected, looked up by expenseItemId.
        DynamicObject expenseitemedit = QueryServiceHelper.queryOne("er_expenseitemedit", "name", new QFilter[]{new QFilter("id", "=", expenseItemId)});
        String expenseItemName = (String) expenseitemedit.get("name");
        // The id-only CurrencyBO constructor supplies the currency name and the precision used for
        // rounding.
        CurrencyBO currencyBO = new CurrencyBO(currencyId);
        String currencyName = currencyBO.getName();
        // Banker's rounding to the currency precision: at precision 2, 1000.005 becomes 1000.00
        // and 1000.015 becomes 1000.02.
        BigDecimal newTotalAmount = totalAmount.setScale(currencyBO.getPrecision(), RoundingMode.HALF_EVEN);
        // The reimbursed figure is total minus balance floored at zero, and the remaining figure
        // shown is also floored. A total of 1000.00 with a balance of -200.00 shows 1200.00
        // reimbursed and 0 remaining.
        BigDecimal newBalanceAmount = balanceAmount.setScale(currencyBO.getPrecision(), RoundingMode.HALF_EVEN);
        /*
         * 可用额度 - 可报（剩余）额度 = 已报（使用）
         */
        BigDecimal reimbursedAmount = newTotalAmount.subtract(newBalanceAmount).max(BigDecimal.ZERO);
        String noCtrlTips = "";
        if (!isInTable) {
            noCtrlTips = "，" + getNoQuotaMsg();
        }
        // The default message has no row prefix. It shows the person or department, expense item
        // and currency, then the quota, reimbursed and remaining amounts and the optional tip.
        String template = ResManager.loadKDString("%1$s，%2$s（%3$s）：可用额度%4$s，已报%5$s，可报%6$s%7$s，当前报销超出额度。", "ReimburseAmountControlResultBO_4", "fi-er-business", new Object[0]);
        String overDesc;
        overDesc = String.format(template,
                reimUserOrDeptName,
                expenseItemName,
                currencyName,
                ErCommonUtils.getFormattedMoneyString(newTotalAmount, currencyBO),
                ErCommonUtils.getFormattedMoneyString(reimbursedAmount, currencyBO),
                ErCommonUtils.getFormattedMoneyString(newBalanceAmount.max(BigDecimal.ZERO), currencyBO),
                noCtrlTips);

        // An index under 100000 is a plain row number and is put first in the message.
        if (overIndex != null && overIndex < 100000) {
            template = ResManager.loadKDString("%1$s，%2$s，%3$s（%4$s）：可用额度%5$s，已报额度%6$s，可报额度%7$s%8$s，当前报销超出额度。", "ReimburseAmountControlResultBO_5", "fi-er-business", new Object[0]);
            overDesc = String.format(template,
                    overIndex,
                    reimUserOrDeptName,
                    expenseItemName,
                    currencyName,
                    ErCommonUtils.getFormattedMoneyString(newTotalAmount, currencyBO),
                    ErCommonUtils.getFormattedMoneyString(reimbursedAmount, currencyBO),
                    ErCommonUtils.getFormattedMoneyString(newBalanceAmount.max(BigDecimal.ZERO), currencyBO),
                    noCtrlTips);
        } else if (overIndex != null && overIndex > 100000) {
            // A larger index packs a trip and a row: 300005 gives trip 3, row 5. An index of
            // exactly 100000, or null, keeps the default message.
            template = ResManager.loadKDString("行程%1$s：第%2$s行|%3$s|%4$s（%5$s）：可用额度%6$s|已报%7$s|可报%8$s%9$s，当前报销超出额度。", "ReimburseAmountControlResultBO_6", "fi-er-business", new Object[0]);
            overDesc = String.format(template,
                    overIndex / 100000,
                    overIndex % 100000,
                    reimUserOrDeptName,
                    expenseItemName,
                    currencyName,
                    ErCommonUtils.getFormattedMoneyString(newTotalAmount, currencyBO),
                    ErCommonUtils.getFormattedMoneyString(reimbursedAmount, currencyBO),
                    ErCommonUtils.getFormattedMoneyString(newBalanceAmount.max(BigDecimal.ZERO), currencyBO),
                    noCtrlTips);
        }
        return overDesc;
    }

    public boolean isInTable() {
        return isInTable;
    }

    public void setInTable(boolean inTable) {
        isInTable = inTable;
    }

    @SdkDeprecated
    public String getSelfMsg() {
        return selfMsg;
    }

    public void setSelfMsg(String selfMsg) {
        this.selfMsg = selfMsg;
    }
}
