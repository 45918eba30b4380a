/*
 * Plain mutable bean; the control services group these by the year-month of happenDate and sum
 * amount per month.
 */
package kd.fi.er.business.daily.service.model;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * 一笔待控制的报销金额及其发生日期
 */
public class ReimburseAmountBO {

    private BigDecimal amount;
    private LocalDate happenDate;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public LocalDate getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(LocalDate happenDate) {
        this.happenDate = happenDate;
    }
}
