/*
 * Serializable holder for one expense entry in invoice handling, carrying its ids, happen date,
 * tax-inclusive and tax-exclusive amounts, three offset flags, invoice details and trip route
 * data. Nearly all members are plain accessors that store and return values as given, with no
 * checks or derived values. The exceptions are happenDate, which is copied in and out and has a
 * default; passengers, whose getter substitutes an empty list; and invoiceItemEntryVOs, which
 * starts as an empty list.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

public class ExpenseEntryBO implements Serializable {
    /**
     * Fixed at 1L; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 费用分录ID
     */
    private Long entryId;

    /**
     * 费用项目ID
     */
    private Long expenseItemId;

    //费用发生日期
    private Date happenDate;

    //金额（含税）
    private BigDecimal totalAmount;

    //机建费(含税总额)
    private BigDecimal airportConstructionFee;

    // 税率
    private BigDecimal taxRate;

    /**
     * Held independently of totalAmount and taxRate. Nothing in this class derives one amount from
     * the others, so callers must keep them consistent.
     */
    private BigDecimal taxAmount;

    private BigDecimal notIncludeTaxAmount;

    /**
     * Boolean wrappers here and below start as null, and unboxing a null flag in a condition
     * throws NullPointerException.
     */
    private Boolean isPriceAndTaxSeperated;

    //是否抵消
    private Boolean isOffset;

    /**
     * 费用项是否抵消
     */
    private Boolean expenseItemIsOffset;

    /**
     * 单据字段（是否劳务则是否抵消字段）isvaltax、is_special_invoice、offset
     */
    private Boolean invoiceIsOffset;

    private String invoiceNoUnion;

    private String invoiceCodeUnion;

    //费用分录对应的税收分类编码
    private Long taxClassCodeId;

    /**
     * Starts as an empty list, so the getter returns non-null until a caller sets null.
     */
    private List<InvoiceItemEntryBO> invoiceItemEntryVOs = new ArrayList<>();

    private String goodName;

    //是否是专票
    private Boolean isSpecialInvoice;

    //发票类型字典名（纸质/电子）
    private String invoiceType;

    //发票类型ID
    private Long invoiceTypeId;

    //抵消金额
    private BigDecimal offsetAmount;

    //备注
    private String remark;

    //tripreimburse 分录座位等级字段，分录座位等级字典名称(多个用逗号分隔)
    private Map<String, Set<String>> seatGrades;

    //tripreimburse 服务：出发地
    private String startCity;
    //tripreimburse 服务：目的地
    private String endCity;
    //tripreimburse 服务：途径地
    private List<String> wayToCities;
    //tripreimburse 服务：开始时间
    private Date startDate;
    //tripreimburse 服务：结束时间
    private Date endDate;
    //tripreimburse 服务：乘客姓名
    private List<String> passengers;
    //币别
    private long entryCurrencyId;

    /**
     * tripreimburse 内外部交易取数，本币金额
     */
    private BigDecimal itemInOutAmount;

    /**
     * 费用项来源，用来标记内外部交易取数报销单、借款单、申请单
     */
    private String itemFrom;

    /**
     * Returns the live list, so adding to it changes this object.
     */
    public List<InvoiceItemEntryBO> getInvoiceItemEntryVOs() {
        return invoiceItemEntryVOs;
    }

    /**
     * Accepts null, after which the getter returns null instead of the initial empty list. The
     * given list is stored, not copied.
     */
    public void setInvoiceItemEntryVOs(List<InvoiceItemEntryBO> invoiceItemEntryVOs) {
        this.invoiceItemEntryVOs = invoiceItemEntryVOs;
    }

    /**
     * If no date was set, each call returns a new Date for the current moment, so two calls can
     * differ. Otherwise it returns a copy, so edits to the result leave the stored date unchanged.
     */
    @SdkDeprecated
    public Date getHappenDate() {
        if (this.happenDate == null) {
            return new Date();
        }
        return (Date) this.happenDate.clone();
    }

    /**
     * A null argument is ignored and the previous date kept, so the date cannot be cleared once
     * set. A copy is stored, so later changes to the caller's Date do not reach this object.
     */
    public void setHappenDate(Date happenDate) {
        if (happenDate != null) {
            this.happenDate = (Date) happenDate.clone();
        }
    }

    @SdkDeprecated
    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    @SdkDeprecated
    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    /**
     * Returns null when never set; the BigDecimal fields here have no zero default, so sums over
     * them need a null check.
     */
    @SdkDeprecated
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    @SdkDeprecated
    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    @SdkDeprecated
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    @SdkDeprecated
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    @SdkDeprecated
    public BigDecimal getNotIncludeTaxAmount() {
        return notIncludeTaxAmount;
    }

    public void setNotIncludeTaxAmount(BigDecimal notIncludeTaxAmount) {
        this.notIncludeTaxAmount = notIncludeTaxAmount;
    }

    public Boolean getIsPriceAndTaxSeperated() {
        return isPriceAndTaxSeperated;
    }

    public void setIsPriceAndTaxSeperated(Boolean isPriceAndTaxSeperated) {
        this.isPriceAndTaxSeperated = isPriceAndTaxSeperated;
    }

    @SdkDeprecated
    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean offset) {
        isOffset = offset;
    }

    @SdkDeprecated
    public String getInvoiceNoUnion() {
        return invoiceNoUnion;
    }

    public void setInvoiceNoUnion(String invoiceNoUnion) {
        this.invoiceNoUnion = invoiceNoUnion;
    }

    @SdkDeprecated
    public String getInvoiceCodeUnion() {
        return invoiceCodeUnion;
    }

    public void setInvoiceCodeUnion(String invoiceCodeUnion) {
        this.invoiceCodeUnion = invoiceCodeUnion;
    }

    @SdkDeprecated
    public Long getTaxClassCodeId() {
        return taxClassCodeId;
    }

    public void setTaxClassCodeId(Long taxClassCodeId) {
        this.taxClassCodeId = taxClassCodeId;
    }

    @SdkDeprecated
    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public Boolean getIsSpecialInvoice() {
        return isSpecialInvoice;
    }

    public void setIsSpecialInvoice(Boolean isSpecialInvoice) {
        this.isSpecialInvoice = isSpecialInvoice;
    }

    @SdkDeprecated
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getInvoiceTypeId() {
        return invoiceTypeId;
    }

    public void setInvoiceTypeId(Long invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    @SdkDeprecated
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the stored map itself, or null if it was never set; unlike passengers, there is no
     * empty default.
     */
    public Map<String, Set<String>> getSeatGrades() {
        return seatGrades;
    }

    /**
     * Stores the map as given, so later changes by the caller show through.
     */
    public void setSeatGrades(Map<String, Set<String>> seatGrades) {
        this.seatGrades = seatGrades;
    }

    public String getStartCity() {
        return startCity;
    }

    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }

    public String getEndCity() {
        return endCity;
    }

    public void setEndCity(String endCity) {
        this.endCity = endCity;
    }

    /**
     * Returns the stored list, or null if it was never set, with no empty default.
     */
    public List<String> getWayToCities() {
        return wayToCities;
    }

    public void setWayToCities(List<String> wayToCities) {
        this.wayToCities = wayToCities;
    }

    /**
     * Start and end dates are stored and returned as the same Date objects, unlike happenDate, so
     * mutating either one changes this entry.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * When unset, returns a new empty list that is not stored, so items added to it are lost; use
     * setPassengers to keep them.
     */
    public List<String> getPassengers() {
        if (passengers == null) {
            return new ArrayList<>();
        }
        return passengers;
    }

    /**
     * Stores the list itself; passing null brings back the getter's empty-list default.
     */
    public void setPassengers(List<String> passengers) {
        this.passengers = passengers;
    }

    /**
     * A primitive long, so an unset currency reads as 0 rather than null.
     */
    public long getEntryCurrencyId() {
        return entryCurrencyId;
    }

    public void setEntryCurrencyId(long entryCurrencyId) {
        this.entryCurrencyId = entryCurrencyId;
    }

    public BigDecimal getItemInOutAmount() {
        return itemInOutAmount;
    }

    public void setItemInOutAmount(BigDecimal itemInOutAmount) {
        this.itemInOutAmount = itemInOutAmount;
    }

    /**
     * invoiceIsOffset, expenseItemIsOffset and isOffset are separate fields, and this class does
     * not combine them, so each must be set on its own.
     */
    public Boolean getInvoiceIsOffset() {
        return invoiceIsOffset;
    }

    public void setInvoiceIsOffset(Boolean invoiceIsOffset) {
        this.invoiceIsOffset = invoiceIsOffset;
    }

    public Boolean getExpenseItemIsOffset() {
        return expenseItemIsOffset;
    }

    public void setExpenseItemIsOffset(Boolean expenseItemIsOffset) {
        this.expenseItemIsOffset = expenseItemIsOffset;
    }

    public String getItemFrom() {
        return itemFrom;
    }

    public void setItemFrom(String itemFrom) {
        this.itemFrom = itemFrom;
    }

    /**
     * Prints raw fields, so an unset happenDate shows null rather than the current time the getter
     * gives, and unset passengers show null rather than an empty list. String fields are wrapped
     * in single quotes.
     */
    @Override
    public String toString() {
        return "ExpenseEntryBO{" +
                "entryId=" + entryId +
                ", expenseItemId=" + expenseItemId +
                ", happenDate=" + happenDate +
                ", totalAmount=" + totalAmount +
                ", airportConstructionFee=" + airportConstructionFee +
                ", taxRate=" + taxRate +
                ", taxAmount=" + taxAmount +
                ", notIncludeTaxAmount=" + notIncludeTaxAmount +
                ", isPriceAndTaxSeperated=" + isPriceAndTaxSeperated +
                ", isOffset=" + isOffset +
                ", expenseItemIsOffset=" + expenseItemIsOffset +
                ", invoiceIsOffset=" + invoiceIsOffset +
                ", invoiceNoUnion='" + invoiceNoUnion + '\'' +
                ", invoiceCodeUnion='" + invoiceCodeUnion + '\'' +
                ", taxClassCodeId=" + taxClassCodeId +
                ", goodName='" + goodName + '\'' +
                ", isSpecialInvoice=" + isSpecialInvoice +
                ", invoiceType='" + invoiceType + '\'' +
                ", offsetAmount=" + offsetAmount +
                ", remark='" + remark + '\'' +
                ", seatGrades=" + seatGrades +
                ", startCity='" + startCity + '\'' +
                ", endCity='" + endCity + '\'' +
                ", wayToCities=" + wayToCities +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", passengers=" + passengers +
                ", entryCurrencyId=" + entryCurrencyId +
                ", itemInOutAmount=" + itemInOutAmount +
                ", invoiceItemEntryVOs=" + invoiceItemEntryVOs +
                ", itemFrom=" + itemFrom +
                '}';
    }
}
