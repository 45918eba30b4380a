// Stand-in for the host platform: the type of a bill, base data or entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    @Override
    protected DynamicObjectType newEntryType(String entryName) {
        return new EntryType(entryName);
    }
}
