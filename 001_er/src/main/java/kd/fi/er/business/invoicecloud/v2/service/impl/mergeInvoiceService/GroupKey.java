/*
 * Value key for merging invoice detail lines. equals compares tax code, invoice type and item id
 * with equals, and tax rate with compareTo. hashCode hashes the rate after stripping trailing
 * zeros, so the two stay consistent. The fields have setters, so a key must not change while it
 * sits in a hash-based collection.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.math.BigDecimal;

/**
 * 发票明细合并为费用明细时的分组键：税收分类编码、发票类型、费用项目、税率都相同的明细合并为一条。
 * 税率按数值比较（6 与 6.00 相同）
 */
public class GroupKey {

    protected String goodCode;

    protected String invoiceType;

    protected Long itemId;

    protected BigDecimal taxRate;

    public String getGoodCode() {
        return goodCode;
    }

    public void setGoodCode(String goodCode) {
        this.goodCode = goodCode;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((goodCode == null) ? 0 : goodCode.hashCode());
        result = prime * result + ((invoiceType == null) ? 0 : invoiceType.hashCode());
        result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
        // BigDecimal.hashCode depends on scale: 6 has scale 0 and 6.00 has scale 2. Stripping
        // zeros turns both into 6, so keys that compareTo treats as equal also get equal hashes.
        result = prime * result + ((taxRate == null) ? 0 : taxRate.stripTrailingZeros().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check, so an instance of a subclass never equals a plain GroupKey.
        if (getClass() != obj.getClass())
            return false;
        GroupKey other = (GroupKey) obj;
        if (goodCode == null) {
            if (other.goodCode != null)
                return false;
        } else if (!goodCode.equals(other.goodCode))
            return false;
        if (invoiceType == null) {
            if (other.invoiceType != null)
                return false;
        } else if (!invoiceType.equals(other.invoiceType))
            return false;
        if (itemId == null) {
            if (other.itemId != null)
                return false;
        } else if (!itemId.equals(other.itemId))
            return false;
        // A null rate matches only another null rate.
        if (taxRate == null) {
            if (other.taxRate != null)
                return false;
        } else if (other.taxRate == null || taxRate.compareTo(other.taxRate) != 0)
            return false;
        return true;
    }
}
