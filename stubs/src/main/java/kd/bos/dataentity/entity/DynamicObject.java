// Stand-in for the host platform: a data entity whose values are kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.utils.Convert;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.dataEntityType = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || dataEntityType.getProperties().containsKey(name);
    }

    /** Reads a value; a dotted name walks through referenced entities. Entry collections are made on first use. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        name = declaredName(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && !dataEntityType.getProperties().containsKey(name)) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty prop = dataEntityType.getProperties().get(name);
        if (prop instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = newRows((DynamicCollectionProperty) prop);
            values.put(name, rows);
            return rows;
        }
        if (prop == null || refProperty(name) != null) {
            return refIdOf(name);
        }
        if (prop instanceof kd.bos.entity.property.BasedataPropFieldProp) {
            // as the host's base-data property field: the property of the entity its base-data field refers to
            kd.bos.entity.property.BasedataPropFieldProp shown = (kd.bos.entity.property.BasedataPropFieldProp) prop;
            return get(shown.getRefBaseProp() + "." + shown.getRefProp());
        }
        return prop.getDefaultValue();
    }

    /** The empty rows of an entry, or of a multi-select base-data field. */
    private DynamicObjectCollection newRows(DynamicCollectionProperty prop) {
        return prop instanceof kd.bos.entity.property.MulBasedataProp
                ? new MulBasedataDynamicObjectCollection(prop.getDynamicCollectionItemPropertyType(), this)
                : new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType(), this);
    }

    /**
     * As the host's id property of a base-data field ("{field}_id", any letter case): the id of the referenced entity,
     * 0 when the field is empty; null when the name is no such id.
     */
    private Object refIdOf(String name) {
        DynamicComplexProperty baseProp = refProperty(name);
        if (baseProp == null) {
            return null;
        }
        Object ref = values.get(baseProp.getName());
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getPkValue();
        }
        return 0L;
    }

    /** The base-data field whose id property the name is ("{field}_id", not declared itself or declared as its id), or null. */
    private DynamicComplexProperty refProperty(String name) {
        if (name == null || name.length() <= 3 || !name.regionMatches(true, name.length() - 3, "_id", 0, 3)) {
            return null;
        }
        IDataEntityProperty baseProp = dataEntityType.getProperties().get(name.substring(0, name.length() - 3));
        IDataEntityProperty own = dataEntityType.getProperties().get(name);
        if (own != null && !(baseProp instanceof kd.bos.entity.property.BasedataProp
                && ((kd.bos.entity.property.BasedataProp) baseProp).getRefIdProp() == own)) {
            return null;
        }
        return baseProp instanceof DynamicComplexProperty ? (DynamicComplexProperty) baseProp : null;
    }

    /** The name a property is declared under when it is named in another letter case (names ignore case). */
    private String declaredName(String name) {
        IDataEntityProperty p = values.containsKey(name) ? null : dataEntityType.getProperties().get(name);
        return p == null ? name : p.getName();
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(dataEntityType.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        DynamicComplexProperty ref = values.containsKey(name) ? null : refProperty(name);
        if (ref != null) {
            // as the host's id property of a base-data field: the field then refers to the entity with that id
            long id = Convert.toLong(value);
            String entity = ref instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) ref).getBaseEntityId()
                    : ref.getComplexType() == null ? null : ref.getComplexType().getName();
            DynamicObject target = id == 0L || entity == null ? null : kd.bos.orm.datastore.MemoryStore.get(entity, id);
            values.put(ref.getName(), target != null || id == 0L ? target : new DynamicObject(ref.getComplexType(), id));
            return;
        }
        name = declaredName(name);
        if (!dataEntityType.getProperties().containsKey(name)) {
            dataEntityType.declareProperty(name, value);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        IDataEntityProperty declared = dataEntityType.getProperties().get(name);
        // A text field keeps text: a number, character or boolean set on it is stored as its text, as the host does.
        if ((value instanceof Number || value instanceof Character || value instanceof Boolean)
                && declared != null && declared.getPropertyType() == String.class) {
            value = value.toString();
        }
        if (declared instanceof kd.bos.entity.property.FieldProp) {
            value = converted(declared.getPropertyType(), value);
        } else if (value == null && declared instanceof kd.bos.entity.property.MulBasedataProp) {
            // a multi-select field set to nothing holds no rows
            value = newRows((DynamicCollectionProperty) declared);
        }
        values.put(name, value);
    }

    /** A value set on a declared field, in the field's own type (numbers, texts and flags convert as in the host). */
    private static Object converted(Class<?> type, Object value) {
        if (value == null || type.isInstance(value) || !(value instanceof Number || value instanceof String || value instanceof Boolean)) {
            return value;
        }
        if (type == Integer.class) {
            return (int) Convert.toLong(value);
        }
        if (type == Long.class) {
            return Convert.toLong(value);
        }
        if (type == BigDecimal.class) {
            return value instanceof Boolean ? value : Convert.toBigDecimal(value);
        }
        if (type == Boolean.class) {
            return Convert.toBoolean(value);
        }
        return value;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(dataEntityType.getProperties().get(index).getName(), value);
    }

    public Object getPkValue() {
        return get(dataEntityType.getPrimaryKeyName());
    }

    public void setPkValue(Object pk) {
        set(dataEntityType.getPrimaryKeyName(), pk);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Convert.toBigDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return getBigDecimal(p.getName());
    }

    public long getLong(String name) {
        return Convert.toLong(get(name));
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        return (int) Convert.toLong(get(name));
    }

    public int getInt(IDataEntityProperty p) {
        return getInt(p.getName());
    }

    public double getDouble(String name) {
        return getBigDecimal(name).doubleValue();
    }

    public boolean getBoolean(String name) {
        return Convert.toBoolean(get(name));
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public Date getDate(String name) {
        return Convert.toDate(get(name));
    }

    public Date getDate(IDataEntityProperty p) {
        return getDate(p.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(dataEntityType.getOrCreateEntryType(name), this);
        values.put(name, rows);
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    /** The multi-language text of the property at this index of the type. */
    public ILocaleString getLocaleString(int index) {
        return getLocaleString(dataEntityType.getProperties().get(index).getName());
    }

    /** The names of the values held, in the order they were first set. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
