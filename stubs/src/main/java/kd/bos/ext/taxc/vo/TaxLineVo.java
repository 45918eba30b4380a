// Stand-in for the tax app's value object: one tax line (category, code, rate, offset).
package kd.bos.ext.taxc.vo;

import java.math.BigDecimal;

public class TaxLineVo {
    private Long taxType;
    private Long taxCode;
    private Long taxRate;
    private BigDecimal taxRatePercent;
    private Boolean offsetLogo;

    public Long getTaxType() {
        return taxType;
    }

    public void setTaxType(Long taxType) {
        this.taxType = taxType;
    }

    public Long getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(Long taxCode) {
        this.taxCode = taxCode;
    }

    public Long getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Long taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxRatePercent() {
        return taxRatePercent;
    }

    public void setTaxRatePercent(BigDecimal taxRatePercent) {
        this.taxRatePercent = taxRatePercent;
    }

    public Boolean getOffsetLogo() {
        return offsetLogo;
    }

    public void setOffsetLogo(Boolean offsetLogo) {
        this.offsetLogo = offsetLogo;
    }
}
