// Stand-in for the host platform: the data model of a form: one data entity, its entries and current rows; changes raise the plug-ins' events.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.Convert;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.datastore.MemoryStore;

/**
 * Keeps one data entity, created empty from the in-memory store for the entity number or set
 * later, and serves reads and writes of its header fields and entry rows. A field name is matched
 * to the entry that holds it by searching the entity type and its nested row types. A sub-entry's
 * rows are the ones under the current row of its parent entry, and the current row of each entry
 * is tracked in currentRows. Adding or deleting rows, clearing an entry and changing a value mark
 * the data changed and call the plug-ins' afterAddRow, beforeDeleteRow, afterDeleteRow,
 * afterDeleteEntry or propertyChanged, except between beginInit and the matching endInit. This
 * stub keeps no page cache: updateCache and updateEntryCache do nothing, while the host platform's
 * model stores the model in the form's cache for later requests.
 */
public class FormDataModel implements IDataModel {
    private final String entityNumber;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private List<IFormPlugin> plugins = new ArrayList<>();
    private int initDepth;
    private boolean dataChanged;
    private String lastEntry;

    public FormDataModel(String entityNumber) {
        this.entityNumber = entityNumber;
        this.dataEntity = MemoryStore.newEntity(entityNumber);
    }

    /** The plug-ins told of the model's changes (the view's plug-ins). */
    public void setPlugins(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType t = dataEntity.getDataEntityType();
        return t instanceof MainEntityType ? (MainEntityType) t : EntityMetadataCache.getDataEntityType(entityNumber);
    }

    // ---- where a field lives ----

    /** The entry (or sub-entry) whose rows hold the field, or null for a header field. */
    private String entryOf(String field, boolean rowGiven) {
        DynamicObjectType main = dataEntity.getDataEntityType();
        IDataEntityProperty p = main.getProperties().get(field);
        if (p != null && (!(p instanceof DynamicCollectionProperty) || p instanceof kd.bos.entity.property.MulBasedataProp)) {
            return null;
        }
        String found = findEntry(main, field);
        if (found == null && rowGiven) {
            found = lastEntry != null ? lastEntry : firstEntry(main);
        }
        return found;
    }

    private static String findEntry(DynamicObjectType type, String field) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) p).getItemType();
                if (rowType != null) {
                    IDataEntityProperty f = rowType.getProperties().get(field);
                    // a multi-select base-data field is a field of the row, though it holds rows
                    if (f != null && (!(f instanceof DynamicCollectionProperty) || f instanceof kd.bos.entity.property.MulBasedataProp)) {
                        return p.getName();
                    }
                    String sub = findEntry(rowType, field);
                    if (sub != null) {
                        return sub;
                    }
                }
            }
        }
        return null;
    }

    private static String firstEntry(DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                return p.getName();
            }
        }
        return null;
    }

    /** The name of the entry holding the given sub-entry, or null for a top entry. */
    private String parentEntryOf(String entryName) {
        DynamicObjectType main = dataEntity.getDataEntityType();
        if (main.getProperties().get(entryName) instanceof DynamicCollectionProperty) {
            return null;
        }
        String parent = findParentEntry(main, entryName);
        return parent != null ? parent : findEntry(main, entryName);
    }

    /** The entry whose rows hold the sub-entry (the nearest one). */
    private static String findParentEntry(DynamicObjectType type, String entryName) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) p).getItemType();
                if (rowType == null) {
                    continue;
                }
                if (rowType.getProperties().get(entryName) instanceof DynamicCollectionProperty) {
                    return p.getName();
                }
                String sub = findParentEntry(rowType, entryName);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    private DynamicObjectType rowTypeOf(String entryName) {
        IDataEntityProperty p = findProperty(dataEntity.getDataEntityType(), entryName);
        if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
            return ((DynamicCollectionProperty) p).getItemType();
        }
        return dataEntity.getDataEntityType().getOrCreateEntryType(entryName);
    }

    private EntryProp entryProp(String entryName) {
        IDataEntityProperty p = findProperty(dataEntity.getDataEntityType(), entryName);
        return p instanceof EntryProp ? (EntryProp) p : new EntryProp(entryName, rowTypeOf(entryName));
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty c : type.getProperties()) {
            if (c instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) c).getItemType() != null) {
                IDataEntityProperty sub = findProperty(((DynamicCollectionProperty) c).getItemType(), name);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return findProperty(dataEntity.getDataEntityType(), name);
    }

    // ---- entries ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        String parent = parentEntryOf(entryName);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }
        int parentRow = getEntryCurrentRowIndex(parent);
        DynamicObjectCollection parents = getEntryEntity(parent);
        if (parentRow < 0 || parentRow >= parents.size()) {
            return new DynamicObjectCollection(rowTypeOf(entryName), null);
        }
        return parents.get(parentRow).getDynamicObjectCollection(entryName);
    }

    private DynamicObjectCollection rowsOf(String entryName, int parentRow) {
        String parent = parentEntryOf(entryName);
        if (parent == null || parentRow < 0) {
            return getEntryEntity(entryName);
        }
        return getEntryEntity(parent).get(parentRow).getDynamicObjectCollection(entryName);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        Integer row = currentRows.get(entryName);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entryName).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
        lastEntry = entryName;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** A row of a sub-entry, under the given row of its parent entry. */
    @Override
    public DynamicObject getEntryRowEntity(String entryName, int row, int parentRow) {
        DynamicObjectCollection rows = rowsOf(entryName, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return createNewEntryRow(entryName, -1, null);
    }

    @Override
    public int createNewEntryRow(String entryName, DynamicObject row) {
        return createNewEntryRow(entryName, -1, row);
    }

    /** Adds a row (a copy of the given one, or an empty one) under the given parent row, or the current one. */
    @Override
    public int createNewEntryRow(String entryName, int parentRow, DynamicObject row) {
        DynamicObjectCollection rows = rowsOf(entryName, parentRow);
        DynamicObject added = row == null ? new DynamicObject(rowTypeOf(entryName)) : row;
        rows.add(added);
        int index = rows.size() - 1;
        afterAdd(entryName, parentRow, new int[] {index});
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] added = new int[Math.max(count, 0)];
        for (int i = 0; i < added.length; i++) {
            rows.add(new DynamicObject(rowTypeOf(entryName)));
            added[i] = rows.size() - 1;
        }
        if (added.length > 0) {
            afterAdd(entryName, added);
        }
        return added;
    }

    @Override
    public int insertEntryRow(String entryName, int row) {
        return batchInsertEntryRow(entryName, row, 1)[0];
    }

    @Override
    public int[] batchInsertEntryRow(String entryName, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        int[] result = new int[Math.max(count, 0)];
        for (int i = 0; i < result.length; i++) {
            DynamicObject added = new DynamicObject(rowTypeOf(entryName));
            rows.add(at + i, added);
            added.setParent(rows.getParent());
            result[i] = at + i;
        }
        if (result.length > 0) {
            afterAdd(entryName, result);
        }
        return result;
    }

    @Override
    public void setValue(kd.bos.dataentity.metadata.IDataEntityProperty property, DynamicObject dataEntity, Object value) {
        dataEntity.set(property.getName(), value);
        dataChanged = true;
    }

    /** Adds count rows after the given row. */
    @Override
    public int[] appendEntryRow(String entryName, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int at = row < 0 || row >= rows.size() ? rows.size() : row + 1;
        int[] result = new int[Math.max(count, 0)];
        for (int i = 0; i < result.length; i++) {
            DynamicObject added = new DynamicObject(rowTypeOf(entryName));
            rows.add(at + i, added);
            added.setParent(rows.getParent());
            result[i] = at + i;
        }
        if (result.length > 0) {
            afterAdd(entryName, result);
        }
        return result;
    }

    private void afterAdd(String entryName, int[] indexes) {
        afterAdd(entryName, -1, indexes);
    }

    /** A sub-entry's rows added under the given parent row (or the parent entry's current row) carry its index. */
    private void afterAdd(String entryName, int parentRow, int[] indexes) {
        String parent = parentEntryOf(entryName);
        int parentIndex = parent == null ? -1 : parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
        DynamicObjectCollection rows = rowsOf(entryName, parentIndex);
        renumber(rows);
        // added rows leave the focus row where it was (the first row when there was none)
        int current = getEntryCurrentRowIndex(entryName);
        setEntryCurrentRowIndex(entryName, current < 0 ? indexes[0] : current);
        dataChanged = true;
        if (initDepth > 0) {
            return;
        }
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], parentIndex, rows.get(indexes[i]));
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryProp(entryName), added);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterAddRow(e);
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryName, int row) {
        deleteEntryRows(entryName, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        if (rowIndexes == null || rowIndexes.length == 0) {
            return;
        }
        EntryProp prop = entryProp(entryName);
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rowIndexes);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        int current = getEntryCurrentRowIndex(entryName);
        if (current >= rows.size()) {
            setEntryCurrentRowIndex(entryName, rows.size() - 1);
        }
        dataChanged = true;
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop, rowIndexes);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        setEntryCurrentRowIndex(entryName, -1);
        dataChanged = true;
        if (initDepth == 0) {
            AfterDeleteEntryEventArgs e = new AfterDeleteEntryEventArgs(entryProp(entryName));
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterDeleteEntry(e);
            }
        }
    }

    // ---- values ----

    /** The entity holding the field: the header, or the given (or current) row of its entry. */
    private DynamicObject holder(String entry, int row, int parentRow) {
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = parentRow >= 0 ? rowsOf(entry, parentRow) : getEntryEntity(entry);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        return getValue(name, row, -1);
    }

    @Override
    public Object getValue(String name, int row, int parentRow) {
        String entry = entryOf(name, row >= 0);
        if (entry == null && (dataEntity.getDataEntityType().getProperties().get(name) instanceof DynamicCollectionProperty)) {
            return getEntryEntity(name);
        }
        DynamicObject h = holder(entry, row, parentRow);
        return h == null ? null : h.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        setValue(name, value, row, -1);
    }

    /** Sets a value; a base-data field given an id gets the stored entity. Raises propertyChanged unless initialising. */
    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        String entry = entryOf(name, row >= 0);
        DynamicObject h = holder(entry, row, parentRow);
        if (h == null) {
            return;
        }
        IDataEntityProperty prop = h.getDataEntityType().getProperties().get(name);
        if ((value instanceof Object[] || value instanceof List && !(value instanceof DynamicObjectCollection))
                && h.get(name) instanceof DynamicObjectCollection) {
            Object[] ids = value instanceof Object[] ? (Object[]) value : ((List<?>) value).toArray();
            value = mulBasedataRows(h, (DynamicObjectCollection) h.get(name), ids);
        }
        Object newValue = toStoredValue(prop, value);
        Object old = h.get(name);
        if (same(old, newValue)) {
            return;
        }
        h.set(name, newValue);
        // the change carries the value as the field holds it (a multi-select field set to nothing holds no rows)
        newValue = h.get(name);
        dataChanged = true;
        if (initDepth > 0) {
            return;
        }
        int rowIndex = entry == null ? 0 : (row >= 0 ? row : getEntryCurrentRowIndex(entry));
        // a sub-entry row set without its parent row lies under the parent entry's current row
        String parentEntry = entry == null ? null : parentEntryOf(entry);
        int parentIndex = parentRow < 0 && parentEntry != null ? getEntryCurrentRowIndex(parentEntry) : parentRow;
        IDataEntityProperty changed = h.getDataEntityType().getProperties().get(name);
        if (changed == null) {
            // "{field}_id" set: the base-data field it points changed
            changed = h.getDataEntityType().getProperties().get(name.substring(0, name.length() - 3));
        }
        PropertyChangedArgs e = new PropertyChangedArgs(changed,
                new ChangeData[] {new ChangeData(rowIndex, parentIndex, h, old, newValue)});
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(e);
        }
    }

    /** A multi-select base-data field given ids: new rows, each holding an id (fbasedataid_id) and its entity (fbasedataid). */
    private static DynamicObjectCollection mulBasedataRows(DynamicObject h, DynamicObjectCollection old, Object[] ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection(old.getDynamicObjectType(), h);
        IDataEntityProperty refProp = old.getDynamicObjectType().getProperties().get("fbasedataid");
        for (Object id : ids) {
            if (id == null) {
                continue;
            }
            Object pk = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
            DynamicObject row = rows.addNew();
            row.set("fbasedataid_id", pk);
            Object ref = id instanceof DynamicObject ? id : toStoredValue(refProp, pk);
            if (!(ref instanceof DynamicObject)) {
                DynamicObject plain = new DynamicObject();
                plain.setPkValue(pk);
                ref = plain;
            }
            row.set("fbasedataid", ref);
        }
        return rows;
    }

    private static Object toStoredValue(IDataEntityProperty prop, Object value) {
        if (value != null && !(prop instanceof DynamicComplexProperty) && prop != null && prop.getPropertyType() != null) {
            // a simple field keeps values of its own type, as the host converts what is set
            Class<?> type = prop.getPropertyType();
            if ((type == Boolean.class || type == boolean.class) && !(value instanceof Boolean)) {
                return Convert.toBoolean(value);
            }
            if (type == java.math.BigDecimal.class && value instanceof Number && !(value instanceof java.math.BigDecimal)) {
                return Convert.toBigDecimal(value);
            }
        }
        if (value == null || value instanceof DynamicObject || !(prop instanceof DynamicComplexProperty)) {
            return value;
        }
        DynamicObjectType refType = ((DynamicComplexProperty) prop).getComplexType();
        if (refType == null || (value instanceof Number && ((Number) value).longValue() == 0L) || "".equals(value)) {
            return null;
        }
        DynamicObject stored = MemoryStore.get(refType.getName(), value);
        if (stored != null) {
            return stored;
        }
        DynamicObject ref = new DynamicObject(refType);
        ref.setPkValue(value instanceof String && ((String) value).matches("-?\\d+") ? Convert.toLong(value) : value);
        return ref;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(String.valueOf(((DynamicObject) a).getPkValue()), String.valueOf(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof Number && b instanceof Number) {
            return Convert.toBigDecimal(a).compareTo(Convert.toBigDecimal(b)) == 0;
        }
        return Objects.equals(a, b);
    }

    // ---- state ----

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
