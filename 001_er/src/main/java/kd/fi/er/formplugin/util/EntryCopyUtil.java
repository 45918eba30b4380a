/*
 * Copies and merges entry rows between DynamicObjectCollections, including nested sub-entry
 * collections. copyColl2TargetColl inserts fresh rows at a given index and fills each property the
 * source type also has, recursing into sub-entries sorted by seq. copyDifColl2TargetColl does the
 * same but skips source rows whose id is already in the target. updateColl2TargetColl and
 * newCollCoverTargetColl instead merge by primary key. Matching rows are overwritten in place,
 * unmatched source rows are appended, and target rows missing from the source are removed.
 * getIdMapIndex supplies the primary-key-to-position index used by that merge.
 */
package kd.fi.er.formplugin.util;

import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.SubEntryProp;
import kd.fi.er.business.utils.DataChangeUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 分录复制工具
 *
 */
public class EntryCopyUtil {

    /**
     * 复制分录至目标表
     */
    @SdkDeprecated
    public static void copyEntry2TargetColl(DynamicObjectCollection targetColl, DynamicObject srcentry) {
        // The single row is wrapped in a one-element collection of its own type and parent so the
        // collection copy can be reused. It is appended after the target's last row.
        DynamicObjectCollection thisColl = new DynamicObjectCollection(srcentry.getDynamicObjectType(), srcentry.getParent());
        thisColl.add(srcentry);
        copyColl2TargetColl(targetColl, thisColl, targetColl.size());
    }

    @SdkDeprecated
    public static void copyColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl) {
        // Without an index, rows go after the target's current last row.
        copyColl2TargetColl(targetColl, thisColl, targetColl.size());
    }

    /**
     * 复制数据包至对象集合
     *
     * @param targetColl
     * @param thisColl
     */
    @SdkDeprecated
    public static void copyColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl, int rowIndex) {
        // Properties are iterated from the target type and copied only when the source type has a
        // property of the same name. Properties that exist only in the source are ignored.
        DynamicObjectType parentType = targetColl.getDynamicObjectType();
        DynamicObjectType thisType = thisColl.getDynamicObjectType();

        DataEntityPropertyCollection properties = parentType.getProperties();

        // 循环数据包，添加数据
        for (DynamicObject thisentry : thisColl) {

            // 创建新行
            DynamicObject entry = (DynamicObject) parentType.createInstance();
            // Post-incrementing keeps the copied rows in source order. For example, rowIndex 2
            // with three source rows places them at 2, 3 and 4, shifting later target rows down.
            targetColl.add(rowIndex++ ,entry);
            // 循环属性，为新行赋值
            for (IDataEntityProperty property : properties) {
                if (thisType.getProperty(property.getName()) != null) {
                    //判断是不是子分录，若为子分录递归子分录·
                    if (property instanceof SubEntryProp) {
                        DynamicObjectCollection childColl = (DynamicObjectCollection) thisentry.get(property.getName());
                        // This sorts the source's own child collection in place by seq, so the
                        // copied children follow seq order. The source's child order is changed as
                        // a side effect.
                        childColl.sort((u,v)->{
                            return u.getInt("seq") - v.getInt("seq");
                        });
                        // The new child collection takes the new row as its parent. The recursion
                        // appends into it at position 0 onwards because it starts empty.
                        DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property).getDynamicCollectionItemPropertyType(), entry);
                        copyColl2TargetColl(targetChildColl, childColl);
                        property.setValueFast(entry, targetChildColl);

                    } else {
                        property.setValueFast(entry, thisentry.get(property.getName()));
                        // Plain values are also flagged dirty on the new row via DataChangeUtils.
                        // Sub-entry collections are not flagged.
                        DataChangeUtils.setKeyDirty(entry, property.getName());
                    }
                }
            }
        }
    }

    /**
     * 复制数据包至对象集合
     *
     * @param targetColl
     * @param thisColl
     */
    public static void copyDifColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl, int rowIndex) {
        DynamicObjectType parentType = targetColl.getDynamicObjectType();
        DynamicObjectType thisType = thisColl.getDynamicObjectType();

        DataEntityPropertyCollection properties = parentType.getProperties();

        // 循环数据包，添加数据
        for (DynamicObject thisEntry : thisColl) {
            // Duplicate check by the "id" field. A source row is skipped when any target row,
            // including rows added earlier in this loop, has the same id.
            long id = thisEntry.getLong("id");
            if (targetColl.stream().anyMatch(target -> id == target.getLong("id"))) {
                continue;
            }

            // 创建新行
            DynamicObject entry = (DynamicObject) parentType.createInstance();
            targetColl.add(rowIndex++ ,entry);
            // 循环属性，为新行赋值
            for (IDataEntityProperty property : properties) {
                if (thisType.getProperty(property.getName()) != null) {
                    //判断是不是子分录，若为子分录递归子分录·
                    if (property instanceof SubEntryProp) {
                        DynamicObjectCollection childColl = (DynamicObjectCollection) thisEntry.get(property.getName());
                        // Child rows go through copyColl2TargetColl, so the id check applies only
                        // at this top level and not to sub-entries.
                        childColl.sort(Comparator.comparingInt(u -> u.getInt("seq")));
                        DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property).getDynamicCollectionItemPropertyType(), entry);
                        copyColl2TargetColl(targetChildColl, childColl);
                        property.setValueFast(entry, targetChildColl);

                    } else {
                        property.setValueFast(entry, thisEntry.get(property.getName()));
                        DataChangeUtils.setKeyDirty(entry, property.getName());
                    }
                }
            }
        }
    }

    /**
     * 复制单据中除排除属性外的值
     *
     * @param src
     * @param dest
     */
    @SdkDeprecated
    public static void copyDynamicObject(DynamicObject src, DynamicObject dest, Set<String> excludePropertyName) {
        // Each property is handled only if it exists on both types and its name is not in
        // excludePropertyName, which must not be null.
        DynamicObjectType srcType = src.getDynamicObjectType();
        DynamicObjectType destType = dest.getDynamicObjectType();
        for (IDataEntityProperty property : destType.getProperties()) {
            if (srcType.getProperties().containsKey(property.getName()) && !excludePropertyName.contains(property.getName())) {
                if (property instanceof SubEntryProp) {
                    DynamicObjectCollection srcSubEntries = (DynamicObjectCollection) src.get(property);
                    DynamicObjectCollection destSubEntries = (DynamicObjectCollection) dest.get(property);
                    // Sub-entry collections are emptied and refilled from the source's rows rather
                    // than replaced, so the destination keeps its own collection object.
                    destSubEntries.clear();
                    destSubEntries.addAll(srcSubEntries);
                } else {
                    dest.set(property.getName(), src.get(property.getName()));
                }
            }
        }
    }

    /**
     * 更新数据包至目标分录
     */
    @SdkDeprecated
    public static void updateColl2TargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection thisColl, int rowIndex) {
        // With an empty target and rowIndex 0, a blank row is added so there is a row to update.
        // Any other out-of-range index throws from get.
        if (rowIndex == 0 && targetColl.isEmpty()) {
            targetColl.addNew();
        }
        DynamicObject item = targetColl.get(rowIndex); //先获取要更新的行对象
        // Assumes Long primary keys. The old row's key decides which source row overwrites it in
        // place.
        long targetId = (Long) item.getPkValue();  //要被更新的行主键
        DynamicObjectType parentType = targetColl.getDynamicObjectType();
        DynamicObjectType thisType = thisColl.getDynamicObjectType();

        DataEntityPropertyCollection properties = parentType.getProperties();
        boolean oldItemIsDeleted = true;//循环之前先假设旧行被删除
        // 循环数据包，添加数据
        for (DynamicObject thisentry : thisColl) {
            DynamicObject entry = (DynamicObject) parentType.createInstance();
            // Both keys are unboxed to long here, so the comparison is by value. The matching
            // source row reuses the existing row object, so its position rowIndex is kept.
            if (((Long) thisentry.getPkValue()) == targetId) {//如果遇到了同一ID的元素，也就是和旧行主键一致，则表示不是旧行被删除
                entry = item;//当原行不为空时，替换原行
                oldItemIsDeleted = false;
            } else {
                // Unmatched source rows are appended at the end. This leaves rowIndex pointing at
                // the old row for the removal below.
                targetColl.add(targetColl.size(), entry); //在末尾添加新行
            }

            // 循环属性，为新行赋值
            for (IDataEntityProperty property : properties) {
                if (thisType.getProperty(property.getName()) != null) {
                    //判断是不是子分录，若为子分录递归子分录·
                    if (property instanceof SubEntryProp) {
                        DynamicObjectCollection childColl = (DynamicObjectCollection) thisentry.get(property.getName());
                        DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property).getDynamicCollectionItemPropertyType(), entry);
                        if (((Long) thisentry.getPkValue()) == targetId) { //如果行主键与旧行主键一致，对子分录进行单独处理。
                            // For the kept row, its existing child collection is merged by key, so
                            // matching children are updated in place. For new rows, the children
                            // are built into an empty collection, so every child is appended.
                            targetChildColl = entry.getDynamicObjectCollection(property.getName());
                            newCollCoverTargetColl(targetChildColl, childColl);
                        } else {//其他行，按照以前处理
                            newCollCoverTargetColl(targetChildColl, childColl);
                            property.setValueFast(entry, targetChildColl);
                        }
                    } else {
                        property.setValueFast(entry, thisentry.get(property.getName()));
                    }
                }
            }
        }
        // If no source row carried the old row's key, the old row is treated as deleted. For
        // example, old row key 5 and source keys 6 and 7 append two rows and then remove the row
        // at rowIndex.
        if (oldItemIsDeleted) {
            targetColl.remove(rowIndex);
        }
    }

    /**
     * 以一个集合更新另外一个集合
     *
     * @param targetColl
     * @param newColl
     */
    public static void newCollCoverTargetColl(DynamicObjectCollection targetColl, DynamicObjectCollection newColl) {
        // Keys are compared by Long value in the sets. Rows present in both collections are
        // updated, and rows only in the target are deleted.
        Set<Long> targetCollSet = targetColl.stream().map(item -> (Long) (item.getPkValue())).collect(Collectors.toSet());
        Set<Long> newCollSet = newColl.stream().map(item -> (Long) (item.getPkValue())).collect(Collectors.toSet());
        Set<Long> needUpadateSet = targetCollSet.stream().filter(itemId -> newCollSet.contains(itemId)).collect(Collectors.toSet());
        Set<Long> needDelteSet = targetCollSet.stream().filter(itemId -> !newCollSet.contains(itemId)).collect(Collectors.toSet());
        DynamicObjectType parentType = targetColl.getDynamicObjectType();
        DynamicObjectType thisType = newColl.getDynamicObjectType();
        DataEntityPropertyCollection properties = parentType.getProperties();
        //先清除,存在被删除
        int size = targetColl.size();
        // Removing at i shifts later rows up, so i and size are stepped back to re-check the same
        // position.
        for (int i = 0; i < size; i++) {
            DynamicObject target = targetColl.get(i);
            Long id = (Long) target.getPkValue();
            if (needDelteSet.contains(id)) {
                targetColl.remove(i);
                i--;
                size--;
            }
        }
        //再构建 id 到行号的索引
        Map<Long, Integer> targetCollMap = getIdMapIndex(targetColl);
        // 循环数据包，添加数据
        for (DynamicObject thisentry : newColl) {
            Long thisid = (Long) thisentry.getPkValue();
            DynamicObject entry = (DynamicObject) parentType.createInstance();

            if (needUpadateSet.contains(thisid)) { //如果遇到了同一ID的元素，也就是和旧行主键一致，则表示不是旧行被删除
                entry = targetColl.get(targetCollMap.get(thisid));//当原行不为空时，替换原行
            } else {
                // size now equals the row count after removals, so new rows are appended in
                // newColl order.
                targetColl.add(size++, entry); //在末尾添加新行
            }

            // 循环属性，为新行赋值
            for (IDataEntityProperty property : properties) {
                if (thisType.getProperty(property.getName()) != null) {
                    //判断是不是子分录，若为子分录递归子分录·
                    if (property instanceof SubEntryProp) {
                        DynamicObjectCollection childColl = (DynamicObjectCollection) thisentry.get(property.getName());
                        // The recursion starts from an empty child collection, so even for an
                        // updated row every child is rebuilt as a new row. The rebuilt collection
                        // then replaces the row's previous children.
                        DynamicObjectCollection targetChildColl = new DynamicObjectCollection(((SubEntryProp) property).getDynamicCollectionItemPropertyType(), entry);
                        newCollCoverTargetColl(targetChildColl, childColl);//递归处理
                        property.setValueFast(entry, targetChildColl);
                    } else {
                        property.setValueFast(entry, thisentry.get(property.getName()));
                    }
                }
            }
        }
    }

    /**
     * 将集合的id+index数组存放在map中
     *
     * @param coll
     * @return
     */
    public static Map<Long, Integer> getIdMapIndex(DynamicObjectCollection coll) {
        // Each primary key maps to its row position. If two rows share a key, the later position
        // overwrites the earlier one.
        Map<Long, Integer> result = Maps.newHashMapWithExpectedSize(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            result.put((Long) coll.get(i).getPkValue(), i);
        }
        return result;
    }
}
