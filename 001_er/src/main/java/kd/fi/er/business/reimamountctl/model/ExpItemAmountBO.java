/*
 * Holds one expense item amount line to be checked against a quota: its happen date, amount,
 * currency id and row index. All four are set once in the constructor, and the class has no
 * setters.
 */
package kd.fi.er.business.reimamountctl.model;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * 一行待校验额度的费用项目金额：发生日期、金额、币别，以及该行在单据上的序号（超额时标出超额的行）
 */
public class ExpItemAmountBO {

    private LocalDate happenDate;
    private BigDecimal amount;
    private Long currencyId;
    private Integer index;

    public ExpItemAmountBO(LocalDate happenDate, BigDecimal amount, Long currencyId, Integer index) {
        this.happenDate = happenDate;
        this.amount = amount;
        this.currencyId = currencyId;
        this.index = index;
    }

    public LocalDate getHappenDate() {
        return happenDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Integer getIndex() {
        return index;
    }
}
