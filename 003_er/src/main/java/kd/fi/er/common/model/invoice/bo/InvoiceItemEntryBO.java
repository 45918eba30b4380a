/*
 * Holds one invoice line item for expense reimbursement as a plain serializable bean. It links to
 * an expense entry and an invoice entry and carries price, tax, amount, goods, offset and per-item
 * invoice header data. Several deprecated fields sit beside newer fields with the same form label:
 * tax rate, tax amount, amount excluding tax, goods name and the offset flag. No accessor copies
 * values between old and new fields, so a caller must set whichever one its readers use. Extra
 * mapped values travel in two maps; one is created eagerly and the other stays null until set.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.sdk.annotation.SdkDeprecated;

public class InvoiceItemEntryBO implements Serializable {
    /**
     * Kept fixed so that instances serialized earlier can still be read after compatible changes
     * such as added fields; changing it makes those streams fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private Long entryId;
    /**
     * Linked expense entry, held by reference; toString leaves it out, so printing an item never
     * walks into the linked entry.
     */
    private ExpenseEntryBO expenseEntryBO;
    /**
     * Linked invoice entry, held by reference; like the expense entry link, it is left out of
     * toString.
     */
    private InvoiceEntryBO invoiceEntryBO;
    private BigDecimal unitPrice;
    //表单名称：【票面税率】（废弃）
    @Deprecated
    private BigDecimal taxRate;
    //表单名称：【税率】
    private String invoiceTaxRate_item;
    /**
     * Numeric tax rate held apart from the String invoiceTaxRate_item and the deprecated taxRate;
     * each is read and written only through its own accessor pair, and nothing here parses or
     * converts one into another.
     */
    private BigDecimal invoiceItemTaxRate;
    private String unit;
    //表单名称：【排除税金额】（废弃）
    @Deprecated
    private BigDecimal excludedTaxAmount;
    //表单名称：【金额】
    private BigDecimal excludeAmount;
    //表单名称：【票面税金】（废弃）
    @Deprecated
    private BigDecimal taxAmount;
    //表单名称：【税额】
    private BigDecimal invoiceTaxAmount_item;
    /**
     * Numeric tax amount stored alongside invoiceTaxAmount_item and the deprecated taxAmount;
     * setting one leaves the others unchanged, so a reader of a specific one sees null unless that
     * one was filled.
     */
    private BigDecimal invoiceItemTaxAmout;
    //表单名称：【报销基础币合计】
    private BigDecimal totalAmount;
    private String specModel;
    //表单名称：【服务码】
    private String goodsCode;
    /**
     * Numeric id kept beside the goodsCode string; the two are set independently and neither is
     * derived from the other.
     */
    private Long goodsCodeId;
    //表单名称：【货物及服务名称】（废弃）
    @Deprecated
    private String gootsName;
    //货物及服务名称
    private String goodsName;
    private Long expenseItemId;
    private ItemEnum itemEnum;
    //是否使用抵扣（废弃）
    @Deprecated
    private Boolean isOffset;
    /**
     * Wrapper Boolean, like invoiceCloudOffset below, so besides true and false it is null when
     * never set; unboxing it into a boolean then throws a NullPointerException.
     */
    private Boolean invoiceItemOffset;
    private Boolean invoiceCloudOffset;
    private BigDecimal offsetAmount;
    //表单名称：【数量】
    private BigDecimal num;
    private String vehPlate;
    // 零税率标识
    private String zeroTaxRateFlag;
    // 发票明细行序号
    private int rowIndex;

    private String invoiceItemSerialNo;
    //销售方税号
    private String salerTaxNo;
    //发票类型
    private Long   invoiceType_item;
    //发票号码
    private String invoiceNo_item;
    //开票日期
    private Date   invoiceDate_item;
    //发票币别
    private Long   invoiceCurrency_item;
    /**
     * Total stored separately from totalAmount; no code here relates or sums the two.
     */
    private BigDecimal totalAmount_item;
    //经过映射后的行项目字段，key展示在字段上面的字段名称
    private Map<String, Object> customFields = new HashMap<>();

    /**
     * Starts null, unlike customFields, so readers must check for null until setThirdPartFieldMap
     * has run.
     */
    private Map<String, Object> thirdPartFieldMap;

    public String getInvoiceTaxRate_item() {
        return invoiceTaxRate_item;
    }

    public void setInvoiceTaxRate_item(String invoiceTaxRate_item) {
        this.invoiceTaxRate_item = invoiceTaxRate_item;
    }

    public BigDecimal getInvoiceTaxAmount_item() {
        return invoiceTaxAmount_item;
    }

    public void setInvoiceTaxAmount_item(BigDecimal invoiceTaxAmount_item) {
        this.invoiceTaxAmount_item = invoiceTaxAmount_item;
    }

    /**
     * Returns the live map created with the object rather than a copy; there is no setter, so
     * callers add mapped fields by putting into this map, and it is non-null for any constructed
     * instance.
     */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    /**
     * Returns only what setGootsName stored and never falls back to goodsName, so it stays null
     * for items filled through setGoodsName alone.
     */
    @Deprecated
    @SdkDeprecated
    public String getGootsName() {
        return gootsName;
    }

    @Deprecated
    public void setGootsName(String gootsName) {
        this.gootsName = gootsName;
    }

    /**
     * On this and several other getters only the read side carries SdkDeprecated, while the
     * matching setter stays unmarked.
     */
    @SdkDeprecated
    public Long getEntryId() {
        return this.entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    @SdkDeprecated
    public ExpenseEntryBO getExpenseEntryBO() {
        return this.expenseEntryBO;
    }

    public void setExpenseEntryBO(ExpenseEntryBO expenseEntryBO) {
        this.expenseEntryBO = expenseEntryBO;
    }

    @SdkDeprecated
    public InvoiceEntryBO getInvoiceEntryBO() {
        return this.invoiceEntryBO;
    }

    public void setInvoiceEntryBO(InvoiceEntryBO invoiceEntryBO) {
        this.invoiceEntryBO = invoiceEntryBO;
    }

    @SdkDeprecated
    public BigDecimal getUnitPrice() {
        return this.unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * Returns only the deprecated field; it is not derived from invoiceItemTaxRate or
     * invoiceTaxRate_item, so it is null for items filled only through the newer setters.
     */
    @Deprecated
    @SdkDeprecated
    public BigDecimal getTaxRate() {
        return this.taxRate;
    }

    @Deprecated
    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    @SdkDeprecated
    public String getUnit() {
        return this.unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Deprecated
    @SdkDeprecated
    public BigDecimal getExcludedTaxAmount() {
        return this.excludedTaxAmount;
    }

    @Deprecated
    public void setExcludedTaxAmount(BigDecimal excludedTaxAmount) {
        this.excludedTaxAmount = excludedTaxAmount;
    }

    /**
     * Amount excluding tax under its current name; independent of excludedTaxAmount, which keeps
     * whatever its deprecated setter stored.
     */
    public BigDecimal getExcludeAmount() {
        return excludeAmount;
    }

    public void setExcludeAmount(BigDecimal excludeAmount) {
        this.excludeAmount = excludeAmount;
    }

    @Deprecated
    @SdkDeprecated
    public BigDecimal getTaxAmount() {
        return this.taxAmount;
    }

    @Deprecated
    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getInvoiceItemTaxAmout() {
        return invoiceItemTaxAmout;
    }

    public void setInvoiceItemTaxAmout(BigDecimal invoiceItemTaxAmout) {
        this.invoiceItemTaxAmout = invoiceItemTaxAmout;
    }

    public BigDecimal getTotalAmount() {
        return this.totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    @SdkDeprecated
    public String getSpecModel() {
        return this.specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    @SdkDeprecated
    public String getGoodsCode() {
        return this.goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public Long getExpenseItemId() {
        return this.expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    @Deprecated
    @SdkDeprecated
    public Boolean getIsOffset() {
        return this.isOffset;
    }

    @Deprecated
    public void setIsOffset(Boolean offset) {
        isOffset = offset;
    }

    /**
     * May return null when the flag was never set, so callers unboxing the result need a null
     * check first.
     */
    public Boolean getInvoiceItemOffset() {
        return invoiceItemOffset;
    }

    public void setInvoiceItemOffset(Boolean invoiceItemOffset) {
        this.invoiceItemOffset = invoiceItemOffset;
    }

    public Boolean getInvoiceCloudOffset() {
        return invoiceCloudOffset;
    }

    public void setInvoiceCloudOffset(Boolean invoiceCloudOffset) {
        this.invoiceCloudOffset = invoiceCloudOffset;
    }

    public BigDecimal getOffsetAmount() {
        return this.offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    @SdkDeprecated
    public BigDecimal getNum() {
        return this.num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public Long getGoodsCodeId() {
        return goodsCodeId;
    }

    public void setGoodsCodeId(Long goodsCodeId) {
        this.goodsCodeId = goodsCodeId;
    }

    public ItemEnum getItemEnum() {
        return this.itemEnum;
    }

    public void setItemEnum(ItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public Map<String, Object> getThirdPartFieldMap() {
        return thirdPartFieldMap;
    }

    /**
     * Stores the caller's map by reference, so later changes the caller makes to that map show
     * through getThirdPartFieldMap.
     */
    public void setThirdPartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdPartFieldMap = thirdpartFieldMap;
    }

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

    /**
     * Primitive int, so an item whose index was never set reports 0 rather than null.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public BigDecimal getInvoiceItemTaxRate() {
        return invoiceItemTaxRate;
    }

    public void setInvoiceItemTaxRate(BigDecimal invoiceItemTaxRate) {
        this.invoiceItemTaxRate = invoiceItemTaxRate;
    }

    public String getInvoiceItemSerialNo() {
        return invoiceItemSerialNo;
    }

    public void setInvoiceItemSerialNo(String invoiceItemSerialNo) {
        this.invoiceItemSerialNo = invoiceItemSerialNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * Type, number, date, currency and total of the item's invoice are kept on the item itself,
     * apart from the linked InvoiceEntryBO, and none of them is read from that link.
     */
    public Long getInvoiceType_item() {
        return invoiceType_item;
    }

    public void setInvoiceType_item(Long invoiceType_item) {
        this.invoiceType_item = invoiceType_item;
    }

    public String getInvoiceNo_item() {
        return invoiceNo_item;
    }

    public void setInvoiceNo_item(String invoiceNo_item) {
        this.invoiceNo_item = invoiceNo_item;
    }

    public Date getInvoiceDate_item() {
        return invoiceDate_item;
    }

    public void setInvoiceDate_item(Date invoiceDate_item) {
        this.invoiceDate_item = invoiceDate_item;
    }

    public Long getInvoiceCurrency_item() {
        return invoiceCurrency_item;
    }

    public void setInvoiceCurrency_item(Long invoiceCurrency_item) {
        this.invoiceCurrency_item = invoiceCurrency_item;
    }

    public BigDecimal getTotalAmount_item() {
        return totalAmount_item;
    }

    public void setTotalAmount_item(BigDecimal totalAmount_item) {
        this.totalAmount_item = totalAmount_item;
    }

    /**
     * Builds a debug string from the scalar fields and both maps, which print through their own
     * toString. It omits the two linked BOs and the per-item invoice type, number, date, currency
     * and total. String fields are wrapped in single quotes while numbers, the enum and Booleans
     * print bare, and a null field prints as null.
     */
    @Override
    public String toString() {
        return "InvoiceItemEntryBO{" +
                "entryId=" + entryId +
                ", unitPrice=" + unitPrice +
                ", taxRate=" + taxRate +
                ", invoiceTaxRate_item=" + invoiceTaxRate_item +
                ", invoiceItemTaxRate=" + invoiceItemTaxRate +
                ", unit='" + unit + '\'' +
                ", excludedTaxAmount=" + excludedTaxAmount +
                ", excludeAmount=" + excludeAmount +
                ", taxAmount=" + taxAmount +
                ", invoiceTaxAmount_item=" + invoiceTaxAmount_item +
                ", invoiceItemTaxAmout=" + invoiceItemTaxAmout +
                ", totalAmount=" + totalAmount +
                ", specModel='" + specModel + '\'' +
                ", goodsCode='" + goodsCode + '\'' +
                ", goodsCodeId=" + goodsCodeId +
                ", gootsName='" + gootsName + '\'' +
                ", goodsName='" + goodsName + '\'' +
                ", expenseItemId=" + expenseItemId +
                ", itemEnum=" + itemEnum +
                ", isOffset=" + isOffset +
                ", invoiceItemOffset=" + invoiceItemOffset +
                ", invoiceCloudOffset=" + invoiceCloudOffset +
                ", offsetAmount=" + offsetAmount +
                ", num=" + num +
                ", vehPlate='" + vehPlate + '\'' +
                ", zeroTaxRateFlag='" + zeroTaxRateFlag + '\'' +
                ", invoiceItemSerialNo='" + invoiceItemSerialNo + '\'' +
                ", salerTaxNo='" + salerTaxNo + '\'' +
                ", rowIndex=" + rowIndex +
                ", customFields=" + customFields +
                ", thirdPartFieldMap=" + thirdPartFieldMap +
                '}';
    }
}
