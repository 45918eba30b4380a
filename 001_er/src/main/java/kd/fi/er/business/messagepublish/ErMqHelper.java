/*
 * Mutable per-message state with only getters, setters and toString. Strings start as null and
 * both flags start as false, so doAck stays false until it is set. toString is meant for logs and
 * leaves out messageInfo and bizErrorInfo.
 */
package kd.fi.er.business.messagepublish;

/**
 * 处理一条MQ消息时的上下文：消息标识、业务单据、操作，以及处理中的异常、应答状态与提示信息
 */
public class ErMqHelper {

    private String mqMessageId;
    private String formId;
    private String businessId;
    private String businessType;
    private String operate;
    private String otherInfo;
    private String messageInfo;
    private String bizErrorInfo;
    /**
     * Set when handling the message failed; it starts as false.
     */
    private boolean hasException;
    /**
     * Whether the message should be acknowledged; false until set.
     */
    private boolean doAck;

    public String getMqMessageId() {
        return mqMessageId;
    }

    public void setMqMessageId(String mqMessageId) {
        this.mqMessageId = mqMessageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }

    public String getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(String messageInfo) {
        this.messageInfo = messageInfo;
    }

    public String getBizErrorInfo() {
        return bizErrorInfo;
    }

    public void setBizErrorInfo(String bizErrorInfo) {
        this.bizErrorInfo = bizErrorInfo;
    }

    public boolean isHasException() {
        return hasException;
    }

    public void setHasException(boolean hasException) {
        this.hasException = hasException;
    }

    public boolean isDoAck() {
        return doAck;
    }

    public void setDoAck(boolean doAck) {
        this.doAck = doAck;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; messageInfo and bizErrorInfo are deliberately left out of
        // this text.
        return "ErMqHelper{mqMessageId=" + mqMessageId + ", formId=" + formId + ", businessId=" + businessId
                + ", businessType=" + businessType + ", operate=" + operate + ", hasException=" + hasException
                + ", doAck=" + doAck + ", otherInfo=" + otherInfo + "}";
    }
}
