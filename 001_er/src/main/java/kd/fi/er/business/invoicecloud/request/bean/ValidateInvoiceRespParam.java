/*
 * Holds the invoice-check response. responseCode is a primitive int and reads 0 when it was never
 * set. The String fields and data read null instead.
 */
package kd.fi.er.business.invoicecloud.request.bean;

/**
 * 发票云查验发票的响应：errcode为"0000"表示通过，responseCode为响应码（403且errcode为"1300"表示token失效）
 */
public class ValidateInvoiceRespParam {

    private String errcode;

    private String description;

    /**
     * Set separately from the body fields; a value of 0 means nothing was filled in.
     */
    private int responseCode;

    private Data data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * 查验的发票
     */
    public static class Data {

        private String serialNo;

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }
    }
}
