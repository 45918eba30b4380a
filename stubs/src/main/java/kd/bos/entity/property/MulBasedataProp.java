// Stand-in for the host platform: a field property of an entity (MulBasedataProp).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    /** The property of each row that holds the referenced entity's id. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getRefIdProp() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty("fbasedataid_id", Long.class, null);
    }
}
