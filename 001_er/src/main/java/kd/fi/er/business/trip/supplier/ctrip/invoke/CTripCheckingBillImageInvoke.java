/*
 * Ctrip hook for checking-bill images that, apart from naming XIECHENG as its supplier, does
 * nothing. Field handling returns an empty list, convert and process return null, and saveInfos
 * stores nothing.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.service.function.AbstractCheckingBillImageInvoke;
import kd.fi.er.business.trip.supplier.Supplier;

public class CTripCheckingBillImageInvoke extends AbstractCheckingBillImageInvoke {

    @Override
    public List<DynamicObject> handleFieldValue(List models, ErOrm erDao) {
        // The list returned is empty and immutable, so callers cannot add to it.
        return Collections.emptyList();
    }

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected Object convert(Object o) {
        return null;
    }

    @Override
    protected void saveInfos(Object infos) {

    }

    @Override
    protected Object process(Map params) {
        return null;
    }
}
