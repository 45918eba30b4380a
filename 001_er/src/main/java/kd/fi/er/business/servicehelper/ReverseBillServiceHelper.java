package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据反写（源单金额、状态）的公共方法
 */
public class ReverseBillServiceHelper {

    /**
     * 按分录内码取分录行，没有时为null
     */
    public static DynamicObject getEntryById(DynamicObjectCollection entries, Long entryId) {
        if (entries == null || entryId == null) {
            return null;
        }
        for (DynamicObject entry : entries) {
            Object pk = entry.getPkValue();
            if (pk != null && entryId.equals(Long.valueOf(pk.toString()))) {
                return entry;
            }
        }
        return null;
    }
}
