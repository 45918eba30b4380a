// Stand-in for the host platform: the state of a data entity (whether it was read from the database).
package kd.bos.dataentity.entity;

public class DataEntityState {
    private final java.util.Set<String> dirtyProperties = new java.util.HashSet<>();
    private boolean fromDatabase;
    private boolean pushChanged;

    /** Whether the data entity was made by a push (conversion) in this session. */
    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Marks a property as changed (or not), so a save writes it. */
    public void setDirty(kd.bos.dataentity.metadata.IDataEntityProperty property, boolean dirty) {
        if (dirty) {
            dirtyProperties.add(property.getName());
        } else {
            dirtyProperties.remove(property.getName());
        }
    }

    private final java.util.Map<Integer, Boolean> bizChanged = new java.util.HashMap<>();

    /** Marks whether the property at the index counts as a business change. */
    public void setBizChanged(int propertyIndex, boolean changed) {
        bizChanged.put(propertyIndex, changed);
    }
}
