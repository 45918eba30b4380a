// Stand-in for the host platform: a data entity handed to an operation's validators, with its place in the batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** Values that are not fields of the data entity, such as a conversion's "ConvertSource" rows. */
    private final java.util.Map<String, Object> extended = new java.util.HashMap<>();

    public Object getValue(String name) {
        if (extended.containsKey(name)) {
            return extended.get(name);
        }
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    /** Stand-in only: the host keeps its own data (such as "ConvertSource") beside the entity's fields. */
    public void putExtendedValue(String name, Object value) {
        extended.put(name, value);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.containsProperty("billno") ? dataEntity.getString("billno") : null;
    }
}
