// Stand-in for the host platform: a field property of an entity (BasedataProp).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    /** The entity number of the referenced base data; by default the name of the referenced type. */
    public String getBaseEntityId() {
        if (baseEntityId == null && getComplexType() != null) {
            return getComplexType().getName();
        }
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    private String orgProp;

    /** The organisation field that filters this base data (null when none is set). */
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    private String displayProp;
    private String editSearchProp;
    private kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty refIdProp;
    private String refIdPropName;

    /** The fields of the base data shown in the editor, comma separated (e.g. "name"). */
    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The fields searched while typing in the editor, comma separated. */
    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    /**
     * A new property for the id of the referenced base data ("{name}_id"), typed like the referenced
     * entity's primary key (Long when the type is not known).
     */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty createRefIDProp() {
        Class<?> type = Long.class;
        if (getComplexType() != null) {
            kd.bos.dataentity.metadata.IDataEntityProperty pk = getComplexType().getProperties()
                    .get(getComplexType().getPrimaryKeyName());
            if (pk != null && pk.getPropertyType() != null) {
                type = pk.getPropertyType();
            }
        }
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(getName() + "_id", type, null);
    }

    /** The property holding the referenced id; null when none was set. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    /** The name of the property holding the referenced id; "{name}_id" when none was set. */
    public String getRefIdPropName() {
        return refIdPropName != null ? refIdPropName : getName() + "_id";
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
