/*
 * Holds the request for an event code: client credentials, the event type, the invoice and
 * attachment serial numbers in a nested object, and the ticket parameter. Every field is set by
 * the caller through setters, and nothing here computes the signature. The caller must therefore
 * hash with the same timestamp it stores in timestamp.
 */
package kd.fi.er.business.invoicecloud.request.bean;

import java.util.List;

/**
 * 获取发票流水号和附件流水号对应的event_code的请求参数
 */
public class EventCodeReqBean {

    /**
     * Client identifier that is also hashed into sign, so both must come from the same
     * configuration.
     */
    private String client_id;

    /**
     * md5(client_id + client_secret + timestamp)
     */
    private String sign;

    private String timestamp;

    /**
     * 事件类型
     */
    private String type;

    /**
     * Null until set; holds the two serial-number lists.
     */
    private Data data;

    /**
     * 发票管控参数
     */
    private String ticketParam;

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    /**
     * 发票流水号和附件流水号
     */
    public static class Data {

        /**
         * Setters store the caller's list reference, so later changes to that list show up in this
         * request.
         */
        private List<String> invoiceSerialNos;

        /**
         * Attachment serial numbers, stored by reference like the invoice list.
         */
        private List<String> certifacateSerialNos;

        public List<String> getInvoiceSerialNos() {
            return invoiceSerialNos;
        }

        public void setInvoiceSerialNos(List<String> invoiceSerialNos) {
            this.invoiceSerialNos = invoiceSerialNos;
        }

        public List<String> getCertifacateSerialNos() {
            return certifacateSerialNos;
        }

        public void setCertifacateSerialNos(List<String> certifacateSerialNos) {
            this.certifacateSerialNos = certifacateSerialNos;
        }
    }
}
