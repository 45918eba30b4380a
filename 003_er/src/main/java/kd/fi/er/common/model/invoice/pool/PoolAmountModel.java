/*
 * Carries the amounts of an invoice pool resource between calls: invoice totals and taxes,
 * withholding tax figures, the amounts already occupied and deductible, gathered totals and
 * several fee parts. It holds state only, with no calculation or checks. Each field starts as null
 * and each setter stores the value it is given. toString prints every field for logging.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;

/**
 *
 * @desc 池资源
 */
public class PoolAmountModel {

    // 总金额(价税合计)
    private BigDecimal totalAmount;
    // 总税率
    private String allTaxRate;
    // 税率基准
    private Long baseAllTaxRateId;
    // 税种明细
    private String taxDetails;
    // 发票合计税额
    private BigDecimal taxAmount_invoice;
    // 发票合计不含税金额
    private BigDecimal invoiceNoTaxAmount;
    //预提税率
    private BigDecimal withholdingTaxrate;
    //预提税额
    private BigDecimal withholdingTaxAmount;
    //当前预提税额
    private BigDecimal curWithholdingTaxAmount;
    // 占用金额
    private BigDecimal offsetAmount;
    // 支持抵扣的金额
    private BigDecimal inOutAmount;

    /**
     * Like every other field here it has no default, so callers must handle null before
     * arithmetic; BigDecimal.add with a null argument throws NullPointerException.
     */
    private BigDecimal gatherTotalAmount;
    private BigDecimal gatherTaxAmount;
    private BigDecimal insurancePremium; // 保费
    private BigDecimal airConstFee; // 综合服务费
    private BigDecimal invoiceFuelSurcharge; // 发票燃油费
    private BigDecimal otherTotalTaxAmount;

    public BigDecimal getInvoiceFuelSurcharge() {
        return invoiceFuelSurcharge;
    }

    public void setInvoiceFuelSurcharge(BigDecimal invoiceFuelSurcharge) {
        this.invoiceFuelSurcharge = invoiceFuelSurcharge;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * BigDecimal is immutable, so holding the caller's reference lets no one change the stored
     * amount later.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getAllTaxRate() {
        return allTaxRate;
    }

    /**
     * The rate is kept as text, unlike withholdingTaxrate, so it must be parsed before it is used
     * in arithmetic.
     */
    public void setAllTaxRate(String allTaxRate) {
        this.allTaxRate = allTaxRate;
    }

    public BigDecimal getTaxAmount_invoice() {
        return taxAmount_invoice;
    }

    /**
     * The accessor pair keeps the underscore of the field, so bean-style tools see the property as
     * taxAmount_invoice.
     */
    public void setTaxAmount_invoice(BigDecimal taxAmount_invoice) {
        this.taxAmount_invoice = taxAmount_invoice;
    }

    public BigDecimal getInvoiceNoTaxAmount() {
        return invoiceNoTaxAmount;
    }

    public void setInvoiceNoTaxAmount(BigDecimal invoiceNoTaxAmount) {
        this.invoiceNoTaxAmount = invoiceNoTaxAmount;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public BigDecimal getInOutAmount() {
        return inOutAmount;
    }

    public void setInOutAmount(BigDecimal inOutAmount) {
        this.inOutAmount = inOutAmount;
    }

    public BigDecimal getGatherTotalAmount() {
        return gatherTotalAmount;
    }

    public void setGatherTotalAmount(BigDecimal gatherTotalAmount) {
        this.gatherTotalAmount = gatherTotalAmount;
    }

    public BigDecimal getGatherTaxAmount() {
        return gatherTaxAmount;
    }

    public void setGatherTaxAmount(BigDecimal gatherTaxAmount) {
        this.gatherTaxAmount = gatherTaxAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public BigDecimal getAirConstFee() {
        return airConstFee;
    }

    public void setAirConstFee(BigDecimal airConstFee) {
        this.airConstFee = airConstFee;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    /**
     * The boxed Long may be null; unboxing it into a long throws NullPointerException.
     */
    public Long getBaseAllTaxRateId() {
        return baseAllTaxRateId;
    }

    public void setBaseAllTaxRateId(Long baseAllTaxRateId) {
        this.baseAllTaxRateId = baseAllTaxRateId;
    }

	/**
	 * Stored as one String and not parsed here.
	 */
	public String getTaxDetails() {
		return taxDetails;
	}

	public void setTaxDetails(String taxDetails) {
		this.taxDetails = taxDetails;
	}

    public BigDecimal getWithholdingTaxrate() {
        return withholdingTaxrate;
    }

    /**
     * Holds the rate only; the amount is stored separately in withholdingTaxAmount, and nothing
     * here keeps the two consistent.
     */
    public void setWithholdingTaxrate(BigDecimal withholdingTaxrate) {
        this.withholdingTaxrate = withholdingTaxrate;
    }

    public BigDecimal getWithholdingTaxAmount() {
        return withholdingTaxAmount;
    }

    public void setWithholdingTaxAmount(BigDecimal withholdingTaxAmount) {
        this.withholdingTaxAmount = withholdingTaxAmount;
    }

    public BigDecimal getCurWithholdingTaxAmount() {
        return curWithholdingTaxAmount;
    }

    /**
     * Stored independently of withholdingTaxAmount; no relation between them is enforced.
     */
    public void setCurWithholdingTaxAmount(BigDecimal curWithholdingTaxAmount) {
        this.curWithholdingTaxAmount = curWithholdingTaxAmount;
    }

    /**
     * String fields are wrapped in single quotes and the others are not; a field that was never
     * set prints as null.
     */
    @Override
    public String toString() {
        return "PoolAmountModel{" +
                "totalAmount=" + totalAmount +
                ", allTaxRate='" + allTaxRate + '\'' +
                ", baseAllTaxRateId=" + baseAllTaxRateId +
                ", taxDetails='" + taxDetails + '\'' +
                ", taxAmount_invoice=" + taxAmount_invoice +
                ", invoiceNoTaxAmount=" + invoiceNoTaxAmount +
                ", withholdingTaxrate=" + withholdingTaxrate +
                ", withholdingTaxAmount=" + withholdingTaxAmount +
                ", curWithholdingTaxAmount=" + curWithholdingTaxAmount +
                ", offsetAmount=" + offsetAmount +
                ", inOutAmount=" + inOutAmount +
                ", gatherTotalAmount=" + gatherTotalAmount +
                ", gatherTaxAmount=" + gatherTaxAmount +
                ", insurancePremium=" + insurancePremium +
                ", airConstFee=" + airConstFee +
                ", invoiceFuelSurcharge=" + invoiceFuelSurcharge +
                ", otherTotalTaxAmount=" + otherTotalTaxAmount +
                '}';
    }


}
