// Stand-in for the tax app's value object: one computed tax amount.
package kd.bos.ext.taxc.vo;

import java.math.BigDecimal;

public class TaxAmountLineVo {
    private BigDecimal taxAmount;

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
