/*
 * Builds test DynamicObjects from rows of key-value maps. add writes into the last row, insert
 * starts a new row, and clone repeats the existing rows up to a length. Each getter turns a row
 * into a DynamicObjectMock whose type is inferred from the runtime classes of its values, while
 * getDataSet passes the raw maps to DynamicObjectMockerHelper. Rows are consumed only when a
 * getter runs, so every add must come before the getter that should see it.
 */
package kd.fi.er.common.mock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.lang.Lang;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.StringUtils;

/**
 * DynamicObject 对象创建工具类
 * <p>
 * 用于快速创建模拟的 DynamicObject 对象，支持：
 * <ul>
 *     <li>单个对象创建</li>
 *     <li>对象数组创建</li>
 *     <li>对象集合创建</li>
 *     <li>DataSet 创建</li>
 *     <li>克隆机制</li>
 * </ul>
 * </p>
 */
public class DynamicObjectMocker {
    /**
     * Entity name used when the caller gives none or an empty one.
     */
    private static final String DEFAULT_ENTITY = "Simple";
    private static final int INITIAL_CAPACITY = 10;

    /**
     * Ordered rows; the last map is the current row that add writes into.
     */
    private final List<Map<String, Object>> items = new ArrayList<>(INITIAL_CAPACITY);
    private String entityNumber;

    /**
     * 构造函数
     * @param entityNumber 实体编号，为空时使用默认值
     */
    public DynamicObjectMocker(String entityNumber) {
        this.entityNumber = StringUtils.isNotEmpty(entityNumber) ? entityNumber : DEFAULT_ENTITY;
    }

    /**
     * 默认构造函数
     */
    public DynamicObjectMocker() {
        this.entityNumber = DEFAULT_ENTITY;
    }

    /**
     * 获取当前操作的Map对象，如果列表为空则创建新的Map对象
     * @return 当前操作的Map对象
     */
    private Map<String, Object> getCurrent() {
        // Creates the first row lazily, so add called before any insert fills row 0.
        if (items.size() < 1) {
            items.add(new HashMap<>(INITIAL_CAPACITY));
        }
        return items.get(items.size() - 1);
    }

    /**
     * 获取第一个Map对象，如果列表为空则创建新的Map对象
     * @return 第一个Map对象
     */
    private Map<String, Object> getFirst() {
        // Used only to derive the collection's type, so the first row's keys decide that type.
        if (items.size() < 1) {
            items.add(new HashMap<>(INITIAL_CAPACITY));
        }
        return items.get(0);
    }

    /**
     * 向当前Map对象中添加键值对
     * @param key 键
     * @param obj 值对象
     * @return 当前DynamicObjectMocker实例，支持链式调用
     */
    public DynamicObjectMocker add(String key, Object obj) {
        getCurrent().put(key, obj);
        return this;
    }

    /**
     * 在列表中插入新的Map对象
     * @return 当前DynamicObjectMocker实例，支持链式调用
     */
    public DynamicObjectMocker insert() {
        // Appends an empty row that becomes current; later add calls fill it.
        items.add(new HashMap<>(INITIAL_CAPACITY));
        return this;
    }

    /**
     * 复制指定长度的对象列表
     * @param totalLength 总长度
     * @return 当前DynamicObjectMocker实例，支持链式调用
     */
    public DynamicObjectMocker clone(int totalLength) {
        // Nothing to repeat without at least one row.
        if (items == null || items.size() < 1) {
            return this;
        }

        // Copies cycle from row 0, so rows A and B with totalLength 5 become A, B, A, B, A; a
        // totalLength at or below the row count adds nothing.
        int index = 0;
        for (int i = items.size(); i < totalLength; i++) {
            // The same map object is appended, not a copy, so a later add on a repeated row
            // changes every position holding that map.
            items.add(items.get(index++));
        }

        return this;
    }

    /**
     * 根据Map对象类型创建并返回相应的DynamicObjectType对象
     */
    private DynamicObjectType getType(Map<String, Object> map) {
        // A fresh type is built for each row, so objects from different rows never share a type
        // instance.
        DynamicObjectType type = new DynamicObjectType(entityNumber);
        for (Map.Entry<String, Object> item : map.entrySet()) {
            String k = item.getKey();
            Object v = item.getValue();
            // A null value gives an Object-typed property because no runtime class is available.
            Class<?> itemClass = v == null ? Object.class : v.getClass();
            DynamicProperty property = new DynamicProperty();
            // 使用反射设置属性值（内部方法必须使用反射）
            Object fName = k;
            setField(property, "_name", fName); // 设置属性名称
            setField(property, "_propertyType", itemClass); // 设置属性类型
            setField(property, "_defaultValue", null); // 设置默认值为空
            setField(property, "_isReadonly", Boolean.FALSE); // 设置属性是否只读
            setField(property, "_hasDefaultValue", Boolean.FALSE); // 设置是否有默认值
            type.addProperty(property); // 将属性添加到动态对象类型中
        }
        // The display name is the entity number under the zh_CN locale.
        type.setDisplayName(new LocaleString(Lang.zh_CN.toString(), this.entityNumber)); // 设置动态对象类型的显示名称
        type.setDBRouteKey("tmc"); // 设置动态对象类型的数据库路由键
        return type;
    }

    /**
     * 使用反射设置对象的字段值（内部方法必须使用反射）
     *
     * @param obj        目标对象
     * @param fieldName  字段名称
     * @param value      字段值
     */
    private void setField(Object obj, String fieldName, Object value) {
        Class<? extends Object> objClass = obj.getClass();
        try {
            // getDeclaredField searches only the exact runtime class, not its superclasses.
            Field field = objClass.getDeclaredField(fieldName);
            ReflectionUtils.makeAccessible(field);
            field.set(obj, value);
        } catch (Exception ignored) { }
    }

    /**
     * 获取当前操作的Map对象对应的DynamicObjectMock对象
     * @return DynamicObjectMock对象
     */
    public DynamicObjectMock getObject() {
        // Converts the last row, creating an empty one first if there are none.
        Map<String, Object> map = getCurrent();
        return getDynamicObjectMock(map);
    }

    /**
     * 根据给定的Map对象创建相应的DynamicObjectMock对象
     * @param map 包含对象数据的Map对象
     * @return 新创建的DynamicObjectMock对象
     */
    private DynamicObjectMock getDynamicObjectMock(Map<String, Object> map) {
        // Values are set only after the type is built from the same map, so every key already has
        // a property.
        DynamicObjectMock object = new DynamicObjectMock(getType(map));
        for (Map.Entry<String, Object> o : map.entrySet()) {
            object.set(o.getKey(), o.getValue());
        }
        return object;
    }

    /**
     * 获取列表中指定位置的DynamicObjectMock对象
     * @param pos 指定位置索引
     * @return DynamicObjectMock对象
     */
    public DynamicObjectMock getObject(int pos) {
        DynamicObjectMock object = null;
        // Out-of-range positions are clamped: -3 reads row 0 and 9 reads the last row; with no
        // rows pos ends at -1 and null is returned.
        if (pos < 0) {
            pos = 0;
        }
        if (pos >= items.size()) {
            pos = items.size() - 1;
        }
        if (pos >= 0) {
            Map<String, Object> map = items.get(pos);
            object = getDynamicObjectMock(map);
        }
        return object;
    }

    /**
     * 根据指定的父级DynamicObject对象和对象集合中的每个DynamicObjectMock，创建并返回一个DynamicObjectCollection
     * @param parent 父级DynamicObject对象，用于关联子级对象
     * @return 包含所有子级DynamicObjectMock的DynamicObjectCollection对象
     */
    public DynamicObjectCollection getCollection(DynamicObject parent) {
        // Each added object keeps its own row type, while the collection's type comes from the
        // first row; with no rows getFirst adds an empty one, so the collection holds one empty
        // object.
        DynamicObjectCollection collection = new DynamicObjectCollection(getType(getFirst()), parent);
        int len = items.size();
        for (int i = 0; i < len; i++) {
            collection.add(getObject(i));
        }
        return collection;
    }

    /**
     * 获取DynamicObjectCollection对象
     * @return DynamicObjectCollection对象，包含所有待处理的DynamicObject对象
     */
    public DynamicObjectCollection getCollection() {
        return getCollection(null);
    }

    /**
     * 获取DynamicObject数组
     * @return 包含DynamicObject对象的数组
     */
    public DynamicObject[] getArray() {
        DynamicObjectCollection collection = getCollection();
        DynamicObject[] array = new DynamicObject[collection.size()];
        // Fills a presized array with the same objects the collection holds.
        return collection.toArray(array);
    }

    /**
     * 获取数据集
     * @return 数据集对象，如果列表为空则返回null
     */
    public DataSet getDataSet() {
        // With no rows this returns null and, unlike the other getters, adds no empty row.
        return items.size() < 1 ? null : DynamicObjectMockerHelper.mapToDataSet(items);
    }
}
