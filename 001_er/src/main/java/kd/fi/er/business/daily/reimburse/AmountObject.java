/*
 * Carries one amount in original and local currency together with its currency id, exchange rate
 * and rate quote type. No arithmetic happens here: currAmount is never computed from orgiAmount
 * and exchangeRate and is only set by the two-amount constructor or setCurrAmount. The three
 * constructors fill different subsets of the fields.
 */
package kd.fi.er.business.daily.reimburse;

import java.math.BigDecimal;

import kd.sdk.annotation.SdkDeprecated;

public class AmountObject {
    private String currcyId;// 币种
    private BigDecimal orgiAmount;// 原币金额
    private BigDecimal currAmount;// 本位币金额
    private BigDecimal exchangeRate;// 汇率
    private String quoteType;//汇率标价方式

    /**
     * Leaves currAmount null and fixes quoteType to "0", the same result as passing "0" to the
     * four-argument constructor.
     */
    public AmountObject(String currcyId, BigDecimal orgiAmount, BigDecimal exchangeRate) {
        this.currcyId = currcyId;
        this.orgiAmount = orgiAmount;
        this.exchangeRate = exchangeRate;
        this.quoteType = "0";

    }

    @SdkDeprecated
    public AmountObject(String currcyId, BigDecimal orgiAmount, BigDecimal exchangeRate,String quoteType) {
        this.currcyId = currcyId;
        this.orgiAmount = orgiAmount;
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    @SdkDeprecated
    public AmountObject(BigDecimal orgiAmount, BigDecimal currAmount) {
        this.orgiAmount = orgiAmount;
        this.currAmount = currAmount;
    }

    public String getCurrcyId() {
        return currcyId;
    }

    public void setCurrcyId(String currcyId) {
        this.currcyId = currcyId;
    }

    @SdkDeprecated
    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    @SdkDeprecated
    public BigDecimal getOrgiAmount() {
        return orgiAmount;
    }

    @SdkDeprecated
    public void setOrgiAmount(BigDecimal orgiAmount) {
        this.orgiAmount = orgiAmount;
    }

    @SdkDeprecated
    public BigDecimal getCurrAmount() {
        return currAmount;
    }

    @SdkDeprecated
    public void setCurrAmount(BigDecimal currAmount) {
        this.currAmount = currAmount;
    }

    @SdkDeprecated
    public String getQuoteType() {
        return quoteType;
    }

    public void setQuoteType(String quoteType) {
        this.quoteType = quoteType;
    }
}
