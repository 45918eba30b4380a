/*
 * Plain data holder with no logic. Every field has a getter and a setter, and no value is checked
 * or copied on the way in or out. Object fields start as null and offset starts as false, so a
 * reader cannot tell an unset amount from one that was never computed unless it checks for null.
 * The amount fields and the fields describing the remaining invoices are set independently.
 * Nothing here keeps them consistent, for example taxAmount plus excludeTaxAmount equal to
 * totalAmount.
 */
package kd.fi.er.formplugin.invoicecloud.model;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * 删除发票后费用明细行的调整信息：按费用明细行主键，给出要从该行扣减的金额、税额，以及剩余发票的税率、抵扣、号码等
 */
public class AdjustItemEntryModel {

    /**
     * 费用明细行主键
     */
    private Long entryId;

    /**
     * 扣减的价税合计
     */
    private BigDecimal totalAmount;

    /**
     * 剩余发票的税率（小数，如0.13）
     */
    private BigDecimal taxRate;

    /**
     * 扣减的税额
     */
    private BigDecimal taxAmount;

    /**
     * 扣减的不含税金额
     */
    private BigDecimal excludeTaxAmount;

    /**
     * 剩余发票是否可抵扣
     */
    private boolean offset;

    /**
     * 扣减的可抵扣税额
     */
    private BigDecimal deductibleTax;

    /**
     * 剩余发票号码，逗号分隔
     */
    private String unionInvoiceNo;

    /**
     * 剩余发票代码，逗号分隔
     */
    private String unionInvoiceCode;

    /**
     * 剩余发票的座位等级：费用属性 -> 座位等级
     */
    private Map<String, Set<String>> seatGrade;

    /**
     * 剩余发票的机场建设费
     */
    private BigDecimal airportConstructionFee;

    /**
     * 费用明细来源
     */
    private String itemFrom;

    /**
     * entryId is a boxed Long and stays null until set.
     */
    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * Stored as given: sign and scale are not checked here.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * The rate is returned exactly as set; no scaling between a fraction and a percentage happens
     * in this class.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getExcludeTaxAmount() {
        return excludeTaxAmount;
    }

    public void setExcludeTaxAmount(BigDecimal excludeTaxAmount) {
        this.excludeTaxAmount = excludeTaxAmount;
    }

    /**
     * offset is a primitive boolean, so a fresh object reads as not deductible rather than
     * unknown.
     */
    public boolean isOffset() {
        return offset;
    }

    public void setOffset(boolean offset) {
        this.offset = offset;
    }

    public BigDecimal getDeductibleTax() {
        return deductibleTax;
    }

    public void setDeductibleTax(BigDecimal deductibleTax) {
        this.deductibleTax = deductibleTax;
    }

    public String getUnionInvoiceNo() {
        return unionInvoiceNo;
    }

    /**
     * The joined string is stored as is; no separator or duplicate handling takes place here.
     */
    public void setUnionInvoiceNo(String unionInvoiceNo) {
        this.unionInvoiceNo = unionInvoiceNo;
    }

    public String getUnionInvoiceCode() {
        return unionInvoiceCode;
    }

    public void setUnionInvoiceCode(String unionInvoiceCode) {
        this.unionInvoiceCode = unionInvoiceCode;
    }

    /**
     * Returns the stored map itself, so changes made through the result change this object.
     */
    public Map<String, Set<String>> getSeatGrade() {
        return seatGrade;
    }

    /**
     * Keeps the caller's map by reference, so later edits by the caller show through here; a null
     * map is accepted.
     */
    public void setSeatGrade(Map<String, Set<String>> seatGrade) {
        this.seatGrade = seatGrade;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public String getItemFrom() {
        return itemFrom;
    }

    public void setItemFrom(String itemFrom) {
        this.itemFrom = itemFrom;
    }
}
