// Stand-in for the host platform: the type of a bill, base data or entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The property of this name on this type or, failing that, on the row type of one of its entries. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : getProperties()) {
            if (prop instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                Object itemType = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) prop).getItemType();
                if (itemType instanceof EntityType) {
                    kd.bos.dataentity.metadata.IDataEntityProperty found = ((EntityType) itemType).findProperty(name);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty newCollectionProperty(String name,
            DynamicObjectType itemType) {
        return new kd.bos.entity.property.EntryProp(name, itemType);
    }

    @Override
    protected DynamicObjectType newEntryType(String entryName) {
        return new EntryType(entryName);
    }
}
