/*
 * Base for push jobs that send invoice requests to the travel platform. It fixes the function
 * identifier, returns a null supplier, and its constructor passes the bills through as pk.
 */
package kd.fi.er.business.trip.service.function;

import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;

/**
 * 商旅集成-开票申请推送处理类：内部数据为待开票的发票订单（通过 setPk 传入）
 */
public abstract class AbstractInvoiceSendInvoke<T> extends OutPutFunctionTemp {

    public AbstractInvoiceSendInvoke() {
    }

    public AbstractInvoiceSendInvoke(Object pk) {
        super(pk);
    }

    @Override
    protected String supplier() {
        return null;
    }

    @Override
    protected String function() {
        return "invoiceSendInvoke";
    }
}
