/*
 * Common fields for settlement-statement image records such as itineraries and train tickets;
 * subclasses hold them as plain data with getters and setters and no behavior of their own.
 */
package kd.fi.er.business.trip.model;

/**
 * 对账单影像（行程单、火车票、发票）公共信息
 */
public abstract class AbstractCheckingBillInvoiceModel {

    /**
     * 对账单号
     */
    protected String billNo;

    /**
     * 产品类型
     */
    protected String productType;

    /**
     * 订单号
     */
    protected String orderId;

    /**
     * 服务商
     */
    protected String server;

    /**
     * 影像类型：3 行程单，6 火车票
     */
    protected Integer imageType;

    /**
     * 影像地址（加密）
     */
    protected String imageAddress;

    /**
     * 影像文件后缀
     */
    protected String imageSuffixes;

    /**
     * billNo is the statement number, while orderId carries the order.
     */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * imageType is boxed, so an unset type reads as null, and unboxing it to int without a check
     * would throw.
     */
    public Integer getImageType() {
        return imageType;
    }

    public void setImageType(Integer imageType) {
        this.imageType = imageType;
    }

    public String getImageAddress() {
        return imageAddress;
    }

    public void setImageAddress(String imageAddress) {
        this.imageAddress = imageAddress;
    }

    public String getImageSuffixes() {
        return imageSuffixes;
    }

    public void setImageSuffixes(String imageSuffixes) {
        this.imageSuffixes = imageSuffixes;
    }
}
