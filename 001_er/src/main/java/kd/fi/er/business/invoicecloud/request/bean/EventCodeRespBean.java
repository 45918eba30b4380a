/*
 * Holds the event-code response. errcode is kept as a String, so a caller applying a numeric
 * success threshold has to parse it first.
 */
package kd.fi.er.business.invoicecloud.request.bean;

/**
 * 获取event_code的响应：errcode不大于1000为成功
 */
public class EventCodeRespBean {

    private String errcode;

    private String description;

    /**
     * The event code returned by the call.
     */
    private String event_code;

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

    public String getEvent_code() {
        return event_code;
    }

    public void setEvent_code(String event_code) {
        this.event_code = event_code;
    }
}
