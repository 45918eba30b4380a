// Stand-in for the host platform: a dynamic type; properties are added when declared or first set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    private String dbRouteKey;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String primaryKeyName = "id";
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The table name; the entity's name where none is set. */
    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public synchronized void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
            ((DynamicProperty) property).setOrdinal(properties.size());
        }
        properties.add(property);
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get(primaryKeyName);
        if (pk == null) {
            pk = new DynamicSimpleProperty(primaryKeyName, Long.class, null);
            addProperty(pk);
        }
        return pk;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        if (property.isPrimaryKey()) {
            primaryKeyName = property.getName();
        }
        addProperty(property);
    }

    public DynamicSimpleProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, propertyType, defaultValue);
        addProperty(p);
        return p;
    }

    public void registerCollectionProperty(DynamicCollectionProperty property) {
        addProperty(property);
    }

    public void registerComplexProperty(DynamicComplexProperty property) {
        addProperty(property);
    }

    /** Declares a property for a value set under a name not yet declared. */
    public synchronized void declareProperty(String name, Object value) {
        // entities of one type may be set on several threads (the thread service's tasks)
        if (properties.containsKey(name)) {
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            addProperty(newCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType()));
        } else if (value instanceof DynamicObject) {
            addProperty(new DynamicComplexProperty(name, ((DynamicObject) value).getDynamicObjectType()));
        } else {
            // as a decimal field of the host, a decimal declared so reads 0 where no value is set
            Object defaultValue = value instanceof java.math.BigDecimal ? java.math.BigDecimal.ZERO : null;
            addProperty(new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass(), defaultValue));
        }
    }

    /** The row type of an entry, declared on first use. */
    public synchronized DynamicObjectType getOrCreateEntryType(String entryName) {
        IDataEntityProperty p = properties.get(entryName);
        if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
            return ((DynamicCollectionProperty) p).getItemType();
        }
        DynamicObjectType rowType = newEntryType(entryName);
        rowType.setParent(this);
        if (p != null) {
            properties.remove(p);
        }
        addProperty(newCollectionProperty(entryName, rowType));
        return rowType;
    }

    /** The property holding an entry's rows (an entity type makes an entry property). */
    protected DynamicCollectionProperty newCollectionProperty(String name, DynamicObjectType itemType) {
        return new DynamicCollectionProperty(name, itemType);
    }

    protected DynamicObjectType newEntryType(String entryName) {
        return new DynamicObjectType(entryName);
    }

    /**
     * A copy of this type with a property list of its own (the properties themselves are shared), so that
     * properties registered on the copy leave this type unchanged.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            copy.properties.add(p);
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
