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
}
