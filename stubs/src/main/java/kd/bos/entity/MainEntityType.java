// Stand-in for the host platform: the type of a bill or base data, known by its entity number.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The fields (not entries) of the header and of every entry and sub-entry, by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type,
            java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
                    && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                Object itemType = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getItemType();
                if (itemType instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) {
                    collectFields((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) itemType, fields);
                }
            } else {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** This type and the row types of its entries, by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                Object t = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getItemType();
                if (t instanceof EntityType) {
                    all.put(((EntityType) t).getName(), (EntityType) t);
                }
            }
        }
        return all;
    }

    /** The head properties written when a bill is serialized to JSON. */
    public java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty> getJsonSerializerProperties() {
        return new java.util.ArrayList<>(getProperties());
    }

    private final PermissionControlType permissionControlType = new PermissionControlType();

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    private String mainOrgKey;

    /** The field holding the bill's main org, null when the entity has none. */
    public String getMainOrg() {
        return mainOrgKey;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrgKey = mainOrg;
    }
}
