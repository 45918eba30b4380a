// Stand-in for the host platform: a field of a data set's rows.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;
    private String baseEntity;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** The entity of the base data whose ids the field holds, where it was read from a base-data field; else null. */
    public String getBaseEntity() {
        return baseEntity;
    }

    Field withBaseEntity(String entity) {
        this.baseEntity = entity;
        return this;
    }
}
