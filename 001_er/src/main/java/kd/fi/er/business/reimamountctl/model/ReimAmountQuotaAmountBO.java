/*
 * Pairs a QuotaAmountBO with the amount claimed this time on a reimbursement and keeps that amount
 * non-null: it starts at zero, and both the constructor and the setter ignore a null value.
 * Equality with another wrapper is decided by QuotaAmountBOUtil.equalsAmountBO on the two quota
 * objects alone, so the amounts play no part.
 */
package kd.fi.er.business.reimamountctl.model;

import java.math.BigDecimal;

import kd.fi.er.business.reimamountctl.utils.QuotaAmountBOUtil;

/**
 * QuotaAmountBO和报销金额的包装类
 *
 */
public class ReimAmountQuotaAmountBO {

    /**
     * 额度控制信息
     */
    private QuotaAmountBO quotaAmountBO = new QuotaAmountBO();

    /**
     * 报销单本次报销金额
     */
    private BigDecimal reimAmount = BigDecimal.ZERO;

    public ReimAmountQuotaAmountBO(QuotaAmountBO quotaAmountBO, BigDecimal reimAmount) {
        this.quotaAmountBO = quotaAmountBO;
        if (reimAmount != null) {
            this.reimAmount = reimAmount;
        }
    }

    public QuotaAmountBO getQuotaAmountBO() {
        return quotaAmountBO;
    }

    public void setQuotaAmountBO(QuotaAmountBO quotaAmountBO) {
        this.quotaAmountBO = quotaAmountBO;
    }

    public BigDecimal getReimAmount() {
        return reimAmount;
    }

    public void setReimAmount(BigDecimal reimAmount) {
        if (reimAmount != null) {
            this.reimAmount = reimAmount;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReimAmountQuotaAmountBO) {
            QuotaAmountBO inputquotaAmountBO = ((ReimAmountQuotaAmountBO)obj).getQuotaAmountBO();
            return QuotaAmountBOUtil.equalsAmountBO(quotaAmountBO, inputquotaAmountBO);
        }
        // Any object of another type falls back to Object's identity comparison.
        return super.equals(obj);
    }
}
