/*
 * Holds one line item of an invoice. Amounts and rates are BigDecimal, descriptive fields are
 * strings, and a map holds extra fields beyond the named ones. Nothing here derives one value from
 * another or checks them against each other, and toString prints every field for logging.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 名目明细
 */
public class InvoiceItemVO {
    //单价
    private BigDecimal unitPrice;
    //税率
    private BigDecimal taxRate;
    //单位
    private String unit;
    //数量
    private BigDecimal num;
    //明细金额
    private BigDecimal detailAmount;
    //规格
    private String specModel;
    //名目明细编码
    private String goodsCode;
    //名目明细税额
    private BigDecimal taxAmount;
    //名目名称
    private String goodsName;
    //车牌号
    private String vehPlate;
    //零税率标识
    private String zeroTaxRateFlag;

    /**
     * Stored and returned by reference with no copy, so a caller that edits the returned map
     * changes this item. It is null until set.
     */
    private Map<String,Object> thirdpartFieldMap;

    /**
     * Start and end dates are free text; no format is parsed or checked here.
     */
    private String startDate;

    private String endDate;

    @SdkDeprecated
    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    @SdkDeprecated
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    @SdkDeprecated
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @SdkDeprecated
    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    @SdkDeprecated
    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    @SdkDeprecated
    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    @SdkDeprecated
    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    @SdkDeprecated
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    @SdkDeprecated
    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public Map<String, Object> getThirdpartFieldMap() {
        return thirdpartFieldMap;
    }

    public void setThirdpartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdpartFieldMap = thirdpartFieldMap;
    }

    @SdkDeprecated
    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }


    /**
     * Null numbers print as null, and null strings print as 'null' inside quotes. BigDecimal
     * values print through their own toString, so a value with negative scale such as 1E+3 appears
     * in exponent form. The map prints through its own toString.
     */
    @Override
    public String toString() {
        return "InvoiceItemVO{" +
                "unitPrice=" + unitPrice +
                ", taxRate=" + taxRate +
                ", unit='" + unit + '\'' +
                ", num=" + num +
                ", detailAmount=" + detailAmount +
                ", specModel='" + specModel + '\'' +
                ", goodsCode='" + goodsCode + '\'' +
                ", taxAmount=" + taxAmount +
                ", goodsName='" + goodsName + '\'' +
                ", vehPlate='" + vehPlate + '\'' +
                ", zeroTaxRateFlag='" + zeroTaxRateFlag + '\'' +
                ", thirdpartFieldMap=" + thirdpartFieldMap +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                '}';
    }
}
