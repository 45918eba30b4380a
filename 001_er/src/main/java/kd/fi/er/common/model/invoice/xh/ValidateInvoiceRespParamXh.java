/*
 * Maps the response of an invoice check service: an error code, a description and a list of
 * checked invoices, each reduced here to its serial number. Nothing in this class interprets the
 * code, so callers compare it themselves.
 */
package kd.fi.er.common.model.invoice.xh;

import java.util.List;

/**
 * XH识别查验发票响应：errcode为"0000"表示成功，description为描述，data为查验的发票
 */
public class ValidateInvoiceRespParamXh {

    /**
     * 错误编码
     */
    private String errcode;

    /**
     * 错误描述
     */
    private String description;

    /**
     * 查验的发票
     */
    private List<Data> data;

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

    /**
     * Null until set; callers should also allow for an empty list.
     */
    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    /**
     * 查验的一张发票
     */
    public static class Data {

        /**
         * Only the serial number is mapped for each checked invoice.
         */
        private String serialNo;

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }
    }
}
