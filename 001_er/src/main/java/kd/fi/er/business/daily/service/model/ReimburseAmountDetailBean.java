/*
 * Holds one bill's entry in a quota detail list: the form key and mobile form key, the bill name,
 * id and number, the reimbursed amount and the date the expense happened. Values are stored and
 * returned as given, with no checks. Unlike the other quota models here, it does not implement
 * Serializable.
 */
package kd.fi.er.business.daily.service.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 报销额度明细数据实体
 *
 */
public class ReimburseAmountDetailBean {
    /**
     * 单据KEY
     */
    private String metaKey;

    /**
     * 单据名称
     */
    private String billName;

    /**
     * 单据ID
     */
    private Long billId;

    /**
     * 单据编码
     */
    private String billno;

    /**
     * 报销金额
     */
    private BigDecimal reimburseAmount;

    /**
     * 费用发生日期
     */
    private LocalDate happenedDate;

    /**
     * 移动端表单KEY
     */
    private String mobFormKey;

    public String getMetaKey() {
        return metaKey;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    @SdkDeprecated
    public BigDecimal getReimburseAmount() {
        return reimburseAmount;
    }

    public void setReimburseAmount(BigDecimal reimburseAmount) {
        this.reimburseAmount = reimburseAmount;
    }

    /**
     * The date is a LocalDate, so it carries no time of day or time zone.
     */
    @SdkDeprecated
    public LocalDate getHappenedDate() {
        return happenedDate;
    }

    public void setHappenedDate(LocalDate happenedDate) {
        this.happenedDate = happenedDate;
    }

    public String getMobFormKey() {
        return mobFormKey;
    }

    public void setMobFormKey(String mobFormKey) {
        this.mobFormKey = mobFormKey;
    }
}
