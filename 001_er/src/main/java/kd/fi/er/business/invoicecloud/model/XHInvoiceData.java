/*
 * Serializable per-invoice payload carrying a serial number, a string deduction flag, the
 * deductible tax amount, and the non-deductible amount and type. It also holds a remark, the
 * source, the owning organization, a repeat-allowed flag and the RepeatScope list for duplicate
 * checks. It has only getters and setters, and nothing is validated or derived. The wrapper and
 * list fields stay null until set, and isAllowRepeat starts as false.
 */
package kd.fi.er.business.invoicecloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票数据信息
 */
public class XHInvoiceData implements Serializable {

    /**
     * 流水号
     */
    private String serialNo;
    /**
     * 抵扣标志
     */
    private String deductionFlag;
    /**
     * 可抵扣税额
     */
    private BigDecimal deductionTaxAmount;
    /**
     * 不可抵扣发票金额
     */
    private BigDecimal outputAmount;
    /**
     * 备注
     */
    private String remark;
    /**
     * 发票来源
     */
    private String invoiceResource;
    /**
     * 发票组织id
     */
    private Long invoiceOrgId;
    /**
     * 不可抵扣类型
     */
    private String notDeductibleType;

    /**
     * 是否允许重复
     */
    @JsonProperty("isAllowRepeat")
    private boolean isAllowRepeat;

    /**
     * 重复校验范围（多选）
     */
    private List<RepeatScope> repeatBillsScope;

    public String getSerialNo() {
        return serialNo;
    }

    @SdkDeprecated
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * The deduction flag is a free string here, not a boolean, and its values are not checked.
     */
    public String getDeductionFlag() {
        return deductionFlag;
    }

    @SdkDeprecated
    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    /**
     * Deductible tax amount; null until set, with no scale or sign enforced.
     */
    public BigDecimal getDeductionTaxAmount() {
        return deductionTaxAmount;
    }

    @SdkDeprecated
    public void setDeductionTaxAmount(BigDecimal deductionTaxAmount) {
        this.deductionTaxAmount = deductionTaxAmount;
    }

    public String getRemark() {
        return remark;
    }

    @SdkDeprecated
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    @SdkDeprecated
    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }


    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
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

    public String getNotDeductibleType() {
        return notDeductibleType;
    }

    public void setNotDeductibleType(String notDeductibleType) {
        this.notDeductibleType = notDeductibleType;
    }

    public boolean isAllowRepeat() {
        return isAllowRepeat;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        isAllowRepeat = allowRepeat;
    }

    /**
     * Stored by reference as given; null until set and may hold several scopes at once.
     */
    public List<RepeatScope> getRepeatBillsScope() {
        return repeatBillsScope;
    }

    public void setRepeatBillsScope(List<RepeatScope> repeatBillsScope) {
        this.repeatBillsScope = repeatBillsScope;
    }

}
