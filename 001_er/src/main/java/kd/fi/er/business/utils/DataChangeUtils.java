/*
 * Marks one property of a DynamicObject dirty by looking the key up in the entity type's
 * properties and setting its flag in the entity state.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 数据变更标记
 */
public class DataChangeUtils {

    /**
     * 把对象上该属性标记为已变更（直接赋值不会标记，保存时才会写入）；没有该属性时不处理
     */
    public static void setKeyDirty(DynamicObject dataEntity, String key) {
        // An unknown key gives a null property and nothing changes; dataEntity itself must not be
        // null.
        IDataEntityProperty property = dataEntity.getDataEntityType().getProperties().get(key);
        if (property != null) {
            dataEntity.getDataEntityState().setDirty(property, true);
        }
    }
}
