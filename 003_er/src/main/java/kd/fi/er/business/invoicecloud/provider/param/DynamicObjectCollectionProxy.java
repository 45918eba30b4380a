/*
 * Wraps a DynamicObjectCollection and exposes its size, emptiness, element type and elements,
 * handing out each element as a DynamicObjectProxy.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import org.apache.commons.collections.CollectionUtils;

public class DynamicObjectCollectionProxy {

    protected DynamicObjectCollection dynamicObjectCollection;

    public DynamicObjectCollectionProxy(DynamicObjectCollection dynamicObjectCollection) {
        this.dynamicObjectCollection = dynamicObjectCollection;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectCollection.getDynamicObjectType();
    }

    public DynamicObjectProxy get(int index) {
        // Each call builds a new wrapper, even when the index is the same.
        return new DynamicObjectProxy(dynamicObjectCollection.get(index));
    }

    public int size() {
        return dynamicObjectCollection.size();
    }

    public boolean isEmpty() {
        // A null collection counts as empty here, whereas size() would throw.
        return CollectionUtils.isEmpty(dynamicObjectCollection);
    }
}
