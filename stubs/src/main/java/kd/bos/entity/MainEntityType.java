// Stand-in for the host platform: the type of a bill or base data, known by its entity number.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
