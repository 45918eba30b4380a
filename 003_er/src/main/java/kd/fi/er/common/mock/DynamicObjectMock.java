/*
 * A DynamicObject whose primary key is read from its own "id" property, as built by the mocker
 * from plain maps.
 */
package kd.fi.er.common.mock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * DynamicObjectMock类继承自DynamicObject，用于模拟DynamicObject的行为
 */
public class DynamicObjectMock extends DynamicObject {

    /**
     * 构造函数，使用指定的DynamicObjectType初始化实例
     * @param type DynamicObjectType对象，定义了DynamicObject的结构
     */
    public DynamicObjectMock(DynamicObjectType type) {
        super(type);
    }

    /**
     * 获取对象的主键值
     * @return 如果存在"id"属性，则返回该属性值；否则返回null
     */
    @Override
    public Object getPkValue() {
        // Checking containsProperty first makes objects without an "id" property report null.
        return this.containsProperty("id") ? this.get("id") : null;
    }
}
