/*
 * Wraps one entry row and reads a property from it. When the row gives null, it falls back to the
 * parent row and then the grandparent row. A null comes back both when the type lacks the property
 * and when the property holds null. getVal checks the type's property list first, so an unknown
 * name yields null instead of being passed to get.
 */
package kd.fi.er.business.tripstd.v2.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行下的费用信息
 */
public class DetailEntryDynamicObjectWrapper {

    private DynamicObject dyn;

    public DetailEntryDynamicObjectWrapper(DynamicObject dyn) {
        this.dyn = dyn;
    }

    public DynamicObject getDynamicObject() {
        return this.dyn;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValueSafe(String propName) {
        Object val = getVal(dyn, propName);
        // Each fallback level is tried only if the parent is itself a DynamicObject, so at most
        // three levels are searched.
        if (val == null && dyn.getParent() instanceof DynamicObject) {
            val = getVal((DynamicObject) dyn.getParent(), propName);
            if (val == null && ((DynamicObject) dyn.getParent()).getParent() instanceof DynamicObject) {
                val = getVal((DynamicObject) ((DynamicObject) dyn.getParent()).getParent(), propName);
            }
        }
        return (T) val;
    }

    private Object getVal(DynamicObject dyn, String propName) {
        if (dyn.getDynamicObjectType().getProperty(propName) != null) {
            return dyn.get(propName);
        }
        return null;
    }
}
