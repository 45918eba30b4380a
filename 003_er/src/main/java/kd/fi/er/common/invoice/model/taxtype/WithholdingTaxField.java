/*
 * Holds, as public strings, the field keys that one withholding-tax view needs: header totals,
 * parent row amounts, rate, tax, quote type, exchange rate, currency, and the detail-entry
 * columns. Subclasses fill these in private constructors and each shares a single instance, so a
 * write to any field is seen by every holder of that instance.
 */
package kd.fi.er.common.invoice.model.taxtype;

/**
 * The two second-amount keys start as empty strings; every other field stays null until a subclass
 * assigns it.
 */
public abstract class WithholdingTaxField{
    /**
     * 代扣税总金额
     */
    public String headTotalTaxAmount;
    /**
     * 代扣税总金额（报销）
     */
    public String headCurTotalTaxAmount;
    /**
     * 代扣税计算所用金额
     */
    public String parentTotalAmount;
    /**
     * 代扣税计算所用金额2,如费用明细的申请金额
     */
    public String parentTotalAmount_2 = "";
    /**
     * 代扣税计算所用金额（报销）
     */
    public String parentCurTotalAmount;
    /**
     * 代扣税计算所用金额2（报销）,如费用明细的申请金额
     */
    public String parentCurTotalAmount_2 = "";
    /**
     * 代扣税税率
     */
    public String parentTaxRate;
    /**
     * 代扣税税金
     */
    public String parentTaxAmount;
    /**
     * 代扣税税金（报销）
     */
    public String parentCurTaxAmount;
    /**
     * 报销准则提供的代扣税计算依据
     */
    public String parentQuoteType;
    /**
     * 汇率
     */
    public String parentExchangeRate;
    /**
     * 原币币种
     */
    public String parentCurrency;
    /**
     * 税种编码
     */
    public String taxCode;
    /**
     * 税种所属税务类别
     */
    public String taxCategory;
    /**
     * 主税率计算底数
     */
    public String taxRateBase;
    /**
     * 主税率%
     */
    public String taxRatePercent;
    /**
     * 税金币种
     */
    public String taxCurrency;
    /**
     * 税金
     */
    public String taxAmount;
    /**
     * 抵扣标识
     */
    public String offsetLogo;
    /**
     * 税种说明
     */
    public String taxDesc;
}
