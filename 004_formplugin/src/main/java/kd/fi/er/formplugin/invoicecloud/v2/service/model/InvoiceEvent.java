/*
 * Wraps either a PC close callback event or a mobile custom event, so invoice services read the
 * callback id and the returned data the same way whichever client raised them.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.model;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

/**
 * 发票云页面返回的前端事件：电脑端为页面关闭回调，移动端为自定义事件，统一取回调标识与返回数据
 *
 * @param <T> 原始事件
 */
public class InvoiceEvent<T> {

    /**
     * The raw event; its type decides what the accessors below return.
     */
    private final T event;

    public InvoiceEvent(T event) {
        this.event = event;
    }

    public T getEvent() {
        return event;
    }

    /**
     * 回调标识：关闭回调的标识，或自定义事件名
     */
    public String getActionId() {
        if (event instanceof ClosedCallBackEvent) {
            return ((ClosedCallBackEvent) event).getActionId();
        }
        if (event instanceof CustomEventArgs) {
            return ((CustomEventArgs) event).getEventName();
        }
        // Any other event type has no callback id.
        return null;
    }

    /**
     * 返回数据：关闭回调的返回数据，或自定义事件的参数
     */
    public Object getReturnData() {
        if (event instanceof ClosedCallBackEvent) {
            return ((ClosedCallBackEvent) event).getReturnData();
        }
        if (event instanceof CustomEventArgs) {
            return ((CustomEventArgs) event).getEventArgs();
        }
        // Any other event type yields null, which the services treat as no data.
        return null;
    }
}
