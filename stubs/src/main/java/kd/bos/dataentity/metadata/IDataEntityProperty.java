// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    Object getDefaultValue();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** Reads the value without change tracking; the stand-in keeps none, so this is getValue. */
    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    /** Sets the value without change notification; the stand-in keeps no notifications, so this is setValue. */
    default void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    String getAlias();

    int getOrdinal();

    boolean isDbIgnore();
}
