package kd.fi.er.common.mock;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * 动态对象构建器
 *
 * 提供灵活的 API 用于构建和设置动态对象的属性
 */
public class DynamicObjectBuilder {

    /**
     * Keyed by property name. HashMap order decides the order in which build registers properties,
     * not the order of calls.
     */
    private final Map<String, PropertyMeta> properties = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    /**
     * At most one property carries the primary flag. Whenever this changes, the previous holder is
     * demoted to a normal property.
     */
    private String primaryKey;

    private DynamicObjectBuilder() {}

    /**
     * 属性元数据
     */
    private static class PropertyMeta {
        final Class<?> type;
        final boolean primaryKey;
        final Object defaultValue;

        PropertyMeta(Class<?> type, boolean primaryKey, Object defaultValue) {
            this.type = type;
            this.primaryKey = primaryKey;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * 创建构建器实例
     *
     * @return 新的 Builder 实例
     */
    public static DynamicObjectBuilder create() {
        return new DynamicObjectBuilder();
    }

    /**
     * 添加普通属性
     *
     * @param name 属性名
     * @param type 属性类型
     * @return 当前 Builder
     */
    public DynamicObjectBuilder property(String name, Class<?> type) {
        return property(name, type, null);
    }

    /**
     * 添加普通属性并设置默认值
     *
     * @param name 属性名
     * @param type 属性类型
     * @param defaultValue 默认值
     * @return 当前 Builder
     */
    public DynamicObjectBuilder property(String name, Class<?> type, Object defaultValue) {
        properties.put(name, new PropertyMeta(type, false, defaultValue));
        return this;
    }

    /**
     * 添加主键属性
     *
     * @param name 属性名
     * @param type 属性类型
     * @return 当前 Builder
     */
    public DynamicObjectBuilder primaryKey(String name, Class<?> type) {
        return primaryKey(name, type, null);
    }

    /**
     * 添加主键属性并设置默认值
     *
     * @param name 属性名
     * @param type 属性类型
     * @param defaultValue 默认值
     * @return 当前 Builder
     */
    public DynamicObjectBuilder primaryKey(String name, Class<?> type, Object defaultValue) {
        // 如果已有主键，先将其替换为普通属性
        if (this.primaryKey != null && !this.primaryKey.equals(name)) {
            // The previous primary name was always put into properties when it was recorded, so
            // prevMeta is present here.
            PropertyMeta prevMeta = properties.get(this.primaryKey);
            properties.put(this.primaryKey, new PropertyMeta(prevMeta.type, false, prevMeta.defaultValue));
        }
        this.primaryKey = name;
        // An existing default for this name is replaced by the one given here, even when that is
        // null. setPrimary keeps the old default instead.
        properties.put(name, new PropertyMeta(type, true, defaultValue));
        return this;
    }

    /**
     * 设置属性值（自动推断类型）
     *
     * @param name 属性名
     * @param value 属性值
     * @return 当前 Builder
     */
    public DynamicObjectBuilder set(String name, Object value) {
        // The type comes from the runtime class of the value. A null value registers the property
        // as Object.
        Class<?> type = value != null ? value.getClass() : Object.class;
        return set(name, type, value);
    }

    /**
     * 设置属性值（指定类型）
     *
     * @param name 属性名
     * @param type 属性类型
     * @param value 属性值
     * @return 当前 Builder
     */
    public DynamicObjectBuilder set(String name, Class<?> type, Object value) {
        // 登记属性类型，保留已有默认值
        boolean isPrimary = name.equals(primaryKey);
        // This re-registers the type on every call but keeps the primary flag and any earlier
        // default.
        properties.put(name, new PropertyMeta(type, isPrimary,
                properties.containsKey(name) ? properties.get(name).defaultValue : null));
        values.put(name, value);
        return this;
    }

    /**
     * 设置主键值（自动推断类型）
     *
     * @param name 属性名
     * @param value 属性值
     * @return 当前 Builder
     */
    public DynamicObjectBuilder setPrimary(String name, Object value) {
        Class<?> type = value != null ? value.getClass() : Object.class;
        return setPrimary(name, type, value);
    }

    /**
     * 设置主键值（指定类型）
     *
     * @param name 属性名
     * @param type 属性类型
     * @param value 属性值
     * @return 当前 Builder
     */
    public DynamicObjectBuilder setPrimary(String name, Class<?> type, Object value) {
        // 如果已有主键，先将其替换为普通属性
        if (this.primaryKey != null && !this.primaryKey.equals(name)) {
            PropertyMeta prevMeta = properties.get(this.primaryKey);
            properties.put(this.primaryKey, new PropertyMeta(prevMeta.type, false, prevMeta.defaultValue));
        }

        this.primaryKey = name;
        // Unlike primaryKey(), the earlier default of this name is kept.
        properties.put(name, new PropertyMeta(type, true,
                properties.containsKey(name) ? properties.get(name).defaultValue : null));
        values.put(name, value);
        return this;
    }

    /**
     * 构建 DynamicObject 实例
     *
     * @return 构建好的 DynamicObject
     */
    public DynamicObject build() {
        DynamicObjectType type = new DynamicObjectType();

        // 注册所有属性
        for (Map.Entry<String, PropertyMeta> entry : properties.entrySet()) {
            String name = entry.getKey();
            PropertyMeta meta = entry.getValue();
            // An explicitly set value, even null, wins over the default.
            Object finalValue = values.containsKey(name) ? values.get(name) : meta.defaultValue;

            if (meta.primaryKey) {
                // 主键使用 DynamicSimpleProperty
                DynamicSimpleProperty prop = new DynamicSimpleProperty(name, meta.type, finalValue);
                prop.setPrimaryKey(true);
                type.registerSimpleProperty(prop);
            } else {
                type.registerProperty(name, meta.type, finalValue, false);
            }
        }

        // build leaves the builder's state in place, so a second call creates another object from
        // the same settings.
        DynamicObject obj = new DynamicObject(type);

        // 设置所有已定义属性
        for (Map.Entry<String, Object> entry : this.values.entrySet()) {
            obj.set(entry.getKey(), entry.getValue());
        }

        // 设置默认值属性（仅当未显式设置时）
        for (Map.Entry<String, PropertyMeta> entry : properties.entrySet()) {
            String name = entry.getKey();
            if (!values.containsKey(name) && entry.getValue().defaultValue != null) {
                obj.set(name, entry.getValue().defaultValue);
            }
        }

        return obj;
    }

    // ============ 便捷方法 ============

    /**
     * 批量设置属性值（自动推断类型）
     *
     * @param values 属性名与属性值
     * @return 当前 Builder
     */
    public DynamicObjectBuilder setAll(Map<String, Object> values) {
        // Each entry goes through set, so its type is inferred from the value.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
        return this;
    }
}
