// Stand-in for the host platform: reading designer metadata. A metadata id here is the entity number; the
// entity metadata is read off the runtime entity type (EntityMetadataCache): entries become EntryEntity items,
// referenced entities BasedataField items, other properties Field items; the primary key is left out. A field's
// designer id is its key; the form metadata lays out one FieldAp per field, its fieldId the field's key.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The runtime metadata of the given id; null for a category this stand-in does not read. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return formMeta(id);
        }
        if (category != MetaCategory.Entity) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(id);
        MainEntity root = new MainEntity();
        fill(root, type);
        EntityMetadata meta = new EntityMetadata();
        meta.setId(id);
        meta.setRootEntity(root);
        return meta;
    }

    private static void fill(Entity entity, DynamicObjectType type) {
        if (type == null) {
            return;
        }
        entity.setKey(type.getName());
        entity.setName(nameOf(type.getDisplayName(), type.getName()));
        String pk = type.getPrimaryKeyName();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getName().equals(pk)) {
                continue;
            }
            EntityItem item;
            if (p instanceof DynamicCollectionProperty) {
                EntryEntity entry = new EntryEntity();
                fill(entry, ((DynamicCollectionProperty) p).getItemType());
                entry.setKey(p.getName());
                item = entry;
            } else {
                if (p instanceof DynamicComplexProperty) {
                    BasedataField basedataField = new BasedataField();
                    if (p instanceof kd.bos.entity.property.BasedataProp) {
                        basedataField.setDisplayProp(((kd.bos.entity.property.BasedataProp) p).getDisplayProp());
                        basedataField.setEditSearchProp(((kd.bos.entity.property.BasedataProp) p).getEditSearchProp());
                    }
                    item = basedataField;
                } else {
                    item = new Field<Object>();
                }
                item.setKey(p.getName());
            }
            item.setName(nameOf(p.getDisplayName(), p.getName()));
            entity.getItems().add(item);
        }
    }

    /** A form laid out with one field control per property of its entity, entry fields included. */
    private static kd.bos.metadata.form.FormMetadata formMeta(String id) {
        kd.bos.metadata.form.FormMetadata form = new kd.bos.metadata.form.FormMetadata();
        form.setId(id);
        addFieldAps(form, EntityMetadataCache.getDataEntityType(id));
        return form;
    }

    private static void addFieldAps(kd.bos.metadata.form.FormMetadata form, DynamicObjectType type) {
        if (type == null) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                addFieldAps(form, ((DynamicCollectionProperty) p).getItemType());
            } else if (!p.getName().equals(type.getPrimaryKeyName())) {
                kd.bos.metadata.form.control.FieldAp ap = new kd.bos.metadata.form.control.FieldAp();
                ap.setKey(p.getName());
                ap.setFieldId(p.getName());
                ap.setName(nameOf(p.getDisplayName(), p.getName()));
                form.getItems().add(ap);
            }
        }
    }

    private static LocaleString nameOf(LocaleString displayName, String key) {
        return displayName != null && !displayName.isEmpty() ? displayName : new LocaleString(key);
    }
}
