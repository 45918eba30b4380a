/*
 * Carries one invoice image from a statement bill; each annotated field is copied to the
 * same-named field of the image entry. Identity rests on the bill number and product type
 * inherited from the base class, plus the invoice code and number. As a result, equals and
 * hashCode let a set drop repeated images of one invoice on one bill.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Objects;

import kd.fi.er.business.trip.annotation.KDTripField;

/**
 * 差旅壹号 对账单发票影像。带 name 的字段赋值到对账单影像分录（invoiceentry）的同名字段。
 */
public class TTripCheckingBillImageModel extends AbstractCheckingBillInvoiceModel {

    /**
     * 发票代码
     */
    @KDTripField(name = "invoicecode")
    private String invoiceCode;

    /**
     * 发票号码
     */
    @KDTripField(name = "invoiceno")
    private String invoiceNo;

    /**
     * 发票类型
     */
    @KDTripField(name = "invoicetype")
    private Integer invoiceType;

    /**
     * 价税合计
     */
    @KDTripField(name = "totalamount")
    private BigDecimal totalAmount;

    /**
     * 税额
     */
    @KDTripField(name = "taxamount_invoice")
    private BigDecimal taxAmount;

    /**
     * 购买方
     */
    @KDTripField(name = "buyerorgname")
    private String buyerOrgName;

    /**
     * 开票方
     */
    @KDTripField(name = "makeoutcompname")
    private String makeOutCompName;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Integer getInvoiceType() {
        return invoiceType;
    }

    /**
     * An integer type code, copied as-is to invoicetype; no range is checked.
     */
    public void setInvoiceType(Integer invoiceType) {
        this.invoiceType = invoiceType;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    public String getMakeOutCompName() {
        return makeOutCompName;
    }

    public void setMakeOutCompName(String makeOutCompName) {
        this.makeOutCompName = makeOutCompName;
    }

    /**
     * Two images of the same invoice on the same bill compare equal even when their amounts, type
     * or party names differ. The getClass comparison means an instance of a subclass never equals
     * an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TTripCheckingBillImageModel that = (TTripCheckingBillImageModel) o;
        return Objects.equals(billNo, that.billNo) && Objects.equals(productType, that.productType)
                && Objects.equals(invoiceCode, that.invoiceCode) && Objects.equals(invoiceNo, that.invoiceNo);
    }

    /**
     * Hashes exactly the four fields that equals compares, so equal objects share a hash code;
     * changing one method without the other breaks hash-based sets and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(billNo, productType, invoiceCode, invoiceNo);
    }
}
