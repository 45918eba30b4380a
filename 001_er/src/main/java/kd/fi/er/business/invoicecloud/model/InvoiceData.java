/*
 * Serializable per-invoice payload. It records whether the invoice is offset and by how much, the
 * non-deductible amount and its reason, and the serial number, source, type and owning
 * organization. It also holds a repeat-allowed flag and the list of RepeatScope values within
 * which duplicates are checked. It has only getters and setters, so nothing is validated or
 * derived and callers must keep the fields consistent. The wrapper fields (Boolean, BigDecimal,
 * Long, List) stay null until set, while isAllowRepeat starts as false.
 */
package kd.fi.er.business.invoicecloud.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

public class InvoiceData implements Serializable {

    /**
     * 是否核销
     * true, false
     */
    private Boolean isOffset;
    /**
     * 核销金额
     */
    private BigDecimal offsetAmount;
    /**
     * 不可抵扣进项金额
     */
    private BigDecimal outAount;
    /**
     * 发票进出原因/类型
     */
    private String inOutReson;

    /**
     * 不可抵扣原因
     */
    private String noDeductionReason;
    /**
     * 流水号
     */
    private String serialNo;
    /**
     * 发票来源
     */
    private String invoiceFrom;

    /**
     * 发票类型
     */
    private String invoiceType;
    /**
     * 发票组织id
     */
    private Long invoiceOrgId;
    /**
     * 是否允许重复
     */
    private boolean isAllowRepeat;

    /**
     * 重复校验范围（多选）
     */
    private List<RepeatScope> repeatBillsScope;


    /**
     * isOffset is a Boolean wrapper, so it has three states: true, false, or null when never set.
     */
    @SdkDeprecated
    public Boolean getIsOffset() {
        return isOffset;
    }

    @SdkDeprecated
    public void setIsOffset(Boolean offset) {
        isOffset = offset;
    }

    @SdkDeprecated
    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    @SdkDeprecated
    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    @SdkDeprecated
    public String getInOutReson() {
        return inOutReson;
    }

    @SdkDeprecated
    public void setInOutReson(String inOutReson) {
        this.inOutReson = inOutReson;
    }

    @SdkDeprecated
    public String getSerialNo() {
        return serialNo;
    }

    @SdkDeprecated
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * The non-deductible input amount; null until set, with no sign or scale enforced here.
     */
    @SdkDeprecated
    public BigDecimal getOutAount() {
        return outAount;
    }

    @SdkDeprecated
    public void setOutAount(BigDecimal outAount) {
        this.outAount = outAount;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Long wrapper: null means no invoice organization was given.
     */
    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public String getNoDeductionReason() {
        return noDeductionReason;
    }

    public void setNoDeductionReason(String noDeductionReason) {
        this.noDeductionReason = noDeductionReason;
    }

    /**
     * The getter and setter are isAllowRepeat and setAllowRepeat, so the JavaBean property name is
     * "allowRepeat". The primitive field defaults to false.
     */
    public boolean isAllowRepeat() {
        return isAllowRepeat;
    }
    public void setAllowRepeat(boolean allowRepeat) {
        isAllowRepeat = allowRepeat;
    }
    /**
     * The list is stored by reference as given. It is null until set and may hold several scopes,
     * since the scope is a multiple choice.
     */
    public List<RepeatScope> getRepeatBillsScope() {
        return repeatBillsScope;
    }
    public void setRepeatBillsScope(List<RepeatScope> repeatBillsScope) {
        this.repeatBillsScope = repeatBillsScope;
    }

}
