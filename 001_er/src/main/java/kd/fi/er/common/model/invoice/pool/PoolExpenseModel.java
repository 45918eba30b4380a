/*
 * One line of a bill: the goods or taxable-service name, its tax classification code, spec, unit
 * id, quantity, unit price, amount, tax rate, tax amount and tax-exclusive amount. It is a plain
 * bean. No derived values are computed, so quantity, price, amount and tax stay whatever each
 * caller set, even if they disagree.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;

/**
 * 账单的一行明细（货物或应税劳务）
 */
public class PoolExpenseModel {

    /**
     * 货物或应税劳务名称
     */
    private String goodsName;

    /**
     * 税收分类编码
     */
    private String goodsCode;

    /**
     * 规格型号
     */
    private String specModel;

    /**
     * 单位
     */
    private Long unitId;

    /**
     * 数量
     */
    private BigDecimal num;

    /**
     * 单价
     */
    private BigDecimal unitPrice;

    /**
     * 金额
     */
    private BigDecimal entryAmount;

    /**
     * 税率
     */
    private String invoiceItemTaxRate;

    /**
     * 税额
     */
    private BigDecimal invoiceItemTaxAmount;

    /**
     * 不含税金额
     */
    private BigDecimal excludeAmount;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    /**
     * The unit is held as an id, a Long, not as a unit name.
     */
    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    /**
     * Decimal quantity, null until set; product of quantity and price is not checked against the
     * amount.
     */
    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * Line amount as set by the caller; the tax and tax-exclusive amounts are not derived from it
     * here.
     */
    public BigDecimal getEntryAmount() {
        return entryAmount;
    }

    public void setEntryAmount(BigDecimal entryAmount) {
        this.entryAmount = entryAmount;
    }

    /**
     * Tax rate is kept as a String, unlike the BigDecimal amounts, so callers must parse it before
     * any arithmetic.
     */
    public String getInvoiceItemTaxRate() {
        return invoiceItemTaxRate;
    }

    public void setInvoiceItemTaxRate(String invoiceItemTaxRate) {
        this.invoiceItemTaxRate = invoiceItemTaxRate;
    }

    public BigDecimal getInvoiceItemTaxAmount() {
        return invoiceItemTaxAmount;
    }

    public void setInvoiceItemTaxAmount(BigDecimal invoiceItemTaxAmount) {
        this.invoiceItemTaxAmount = invoiceItemTaxAmount;
    }

    /**
     * Stored as given; not recomputed from the amount minus the tax amount.
     */
    public BigDecimal getExcludeAmount() {
        return excludeAmount;
    }

    public void setExcludeAmount(BigDecimal excludeAmount) {
        this.excludeAmount = excludeAmount;
    }
}
