/*
 * Value object that keys quota data by expense item, currency and a user or department id. Both
 * equals and hashCode use exactly those three fields, so it works as a map or set key. expItemSize
 * is carried along as a count, defaults to 1 and takes no part in equality.
 */
package kd.fi.er.business.reimamountctl.model;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 费用项目 ,币种，人员的 bo对象
 */
public class ExpItemCurrencyReimerBO implements Serializable {

    private Long expItemId;
    private Long currencyId;
    private Long userOrDeptId;
    /**
     * Stays 1 when the no-argument constructor is used. The four-argument constructor overwrites
     * it, even with null.
     */
    private Integer expItemSize = 1;

    public ExpItemCurrencyReimerBO() {
    }

    @SdkDeprecated
    public ExpItemCurrencyReimerBO(Long expItemId, Long currencyId, Long userOrDeptId, Integer expItemSize) {
        this.expItemId = expItemId;
        this.currencyId = currencyId;
        this.userOrDeptId = userOrDeptId;
        this.expItemSize = expItemSize;
    }

    @SdkDeprecated
    public Integer getExpItemSize() {
        return expItemSize;
    }

    public void setExpItemSize(Integer expItemSize) {
        this.expItemSize = expItemSize;
    }

    @SdkDeprecated
    public Long getExpItemId() {
        return expItemId;
    }

    public void setExpItemId(Long expItemId) {
        this.expItemId = expItemId;
    }

    @SdkDeprecated
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    @SdkDeprecated
    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public void setUserOrDeptId(Long userOrDeptId) {
        this.userOrDeptId = userOrDeptId;
    }

    /**
     * Two objects with the same three ids but different expItemSize are equal. Objects.equals
     * makes a null id equal only to another null id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ExpItemCurrencyReimerBO that = (ExpItemCurrencyReimerBO)o;
        return Objects.equals(this.expItemId, that.expItemId) && Objects.equals(this.currencyId, that.currencyId)
            && Objects.equals(this.userOrDeptId, that.userOrDeptId);
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects always get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(expItemId, currencyId, userOrDeptId);
    }
}
