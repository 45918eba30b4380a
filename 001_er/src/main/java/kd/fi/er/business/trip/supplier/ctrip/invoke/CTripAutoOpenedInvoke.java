/*
 * Ctrip hook for auto-opening, which only names XIECHENG as its supplier; its data, convert and
 * push steps all return null.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import kd.fi.er.business.trip.service.function.AbstractAutoOpenedInvoke;
import kd.fi.er.business.trip.supplier.Supplier;

public class CTripAutoOpenedInvoke extends AbstractAutoOpenedInvoke {

    @Override
    protected String supplier(){
        return Supplier.XIECHENG.name();
    }

    @Override
    protected Object getInnerData() {
        return null;
    }

    @Override
    protected Object convert(Object info) {
        return null;
    }

    @Override
    protected String batPushProcess(Object o) {
        return null;
    }
}
