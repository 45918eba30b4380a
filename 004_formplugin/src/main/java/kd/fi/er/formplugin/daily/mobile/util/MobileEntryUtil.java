/*
 * Copies entry rows from a parent page into the mobile detail page's model. Each row gets a new
 * entry row, and its values are copied property by property, recursing into nested collections.
 * keepPk decides whether primary keys travel with the rows, for the row and for all its sub-rows.
 */
package kd.fi.er.formplugin.daily.mobile.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 移动端明细页：把父页面的分录行复制到本页模型的分录中（按同名字段取值，不触发值更新事件）
 */
public class MobileEntryUtil {

    private static final String ID = "id";

    private MobileEntryUtil() {
    }

    /**
     * 把一组分录行依次追加到模型的分录中，不带原行的主键
     */
    public static void addCollectionToModel(IDataModel model, String entryKey, DynamicObjectCollection rows) {
        // A null collection adds nothing.
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            addEntryToModel(model, entryKey, row, false);
        }
    }

    /**
     * 追加一行到模型的分录中，按同名字段复制原行的值（子分录逐行复制）
     *
     * @param keepPk 是否带上原行的主键（编辑原有行时带上，以便保存回原行）
     * @return 新行的行号
     */
    public static int addEntryToModel(IDataModel model, String entryKey, DynamicObject row, boolean keepPk) {
        int rowIndex = model.createNewEntryRow(entryKey);
        DynamicObject target = model.getEntryRowEntity(entryKey, rowIndex);
        copyValues(row, target, keepPk);
        return rowIndex;
    }

    private static void copyValues(DynamicObject source, DynamicObject target, boolean keepPk) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // The id property is skipped when keys are not kept, so the new row gets a key of its
            // own; addCollectionToModel always passes false.
            if (ID.equals(name) && !keepPk) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // The target collection is cleared first, so any sub-rows the new row already has
                // are not kept alongside the copied ones.
                targetRows.clear();
                for (DynamicObject subRow : (DynamicObjectCollection) value) {
                    copyValues(subRow, targetRows.addNew(), keepPk);
                }
            } else {
                target.set(name, value);
            }
        }
        // The primary key is also set through setPkValue after the loop, but only when the source
        // has one.
        if (keepPk && source.getPkValue() != null) {
            target.setPkValue(source.getPkValue());
        }
    }
}
