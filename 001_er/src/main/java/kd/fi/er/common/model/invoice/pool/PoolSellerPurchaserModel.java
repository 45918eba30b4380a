/*
 * Holds the buyer and seller of one bill, each as an organisation id plus a name and tax number in
 * text. The ids are boxed and null until set. Names and tax numbers are stored without trimming or
 * format checks, so nothing here forces them to match the organisation ids.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 账单的购销方
 */
public class PoolSellerPurchaserModel {

    /**
     * 购方组织
     */
    private Long buyerOrgId;

    /**
     * 购方名称
     */
    private String buyerOrgName;

    /**
     * 购方税号
     */
    private String buyerTaxNo;

    /**
     * 销方组织
     */
    private Long sellerOrgId;

    /**
     * 销方名称
     */
    private String makeOutCompName;

    /**
     * 销方税号
     */
    private String salerTaxNo_h;

    public Long getBuyerOrgId() {
        return buyerOrgId;
    }

    public void setBuyerOrgId(Long buyerOrgId) {
        this.buyerOrgId = buyerOrgId;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * Can be null while the seller name and tax number are set, because every field is
     * independent.
     */
    public Long getSellerOrgId() {
        return sellerOrgId;
    }

    public void setSellerOrgId(Long sellerOrgId) {
        this.sellerOrgId = sellerOrgId;
    }

    public String getMakeOutCompName() {
        return makeOutCompName;
    }

    public void setMakeOutCompName(String makeOutCompName) {
        this.makeOutCompName = makeOutCompName;
    }

    public String getSalerTaxNo_h() {
        return salerTaxNo_h;
    }

    public void setSalerTaxNo_h(String salerTaxNo_h) {
        this.salerTaxNo_h = salerTaxNo_h;
    }
}
