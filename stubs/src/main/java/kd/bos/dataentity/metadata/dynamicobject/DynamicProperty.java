// Stand-in for the host platform: a property of a dynamic type, reading and writing values by its name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String _name;
    private Class<?> _propertyType = Object.class;
    private Object _defaultValue;
    private Boolean _isReadonly = Boolean.FALSE;
    private Boolean _hasDefaultValue = Boolean.FALSE;
    private LocaleString displayName;
    private String alias;
    private IDataEntityType parent;
    private int ordinal;
    private boolean dbIgnore;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this._name = name;
        this._propertyType = propertyType == null ? Object.class : propertyType;
        this._defaultValue = defaultValue;
        this._hasDefaultValue = defaultValue != null;
    }

    @Override
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    @Override
    public Class<?> getPropertyType() {
        return _propertyType;
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.TRUE.equals(_hasDefaultValue) ? _defaultValue : null;
    }

    /** The type and the value read where none is set, as an entity declaration gives them. */
    public void declare(String name, Class<?> propertyType, Object defaultValue) {
        this._name = name;
        this._propertyType = propertyType;
        this._defaultValue = defaultValue;
        this._hasDefaultValue = defaultValue != null;
    }

    public boolean isReadOnly() {
        return Boolean.TRUE.equals(_isReadonly);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(_name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(_name);
    }

    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(_name, value);
    }

    @Override
    public String getAlias() {
        return alias == null ? _name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public String toString() {
        return _name;
    }
}
