/*
 * Wraps a DynamicObject and forwards reads to it, returning nested objects as proxies: get decides
 * by the property's metadata, getDynamicObject and getDynamicObjectCollection always wrap, and the
 * typed getters return plain values. setId is the only method that writes.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * DynamicObject 的代理对象，基础资料属性同样以代理对象返回
 *
 */
public class DynamicObjectProxy {

    /**
     * Every method reads and writes through this one reference; the proxy keeps no state of its
     * own.
     */
    protected DynamicObject dynamicObject;

    public DynamicObjectProxy(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public Object get(String propName) {
        // The value is fetched first and the property metadata second; the declared property type
        // alone decides the wrapping, not the runtime class of the value.
        Object obj = dynamicObject.get(propName);
        DynamicObjectType dynamicObjectType = this.dynamicObject.getDynamicObjectType();
        DynamicProperty property = dynamicObjectType.getProperty(propName);
        // A single basedata reference comes back as a proxy even when the stored value is null, so
        // the caller gets a non-null wrapper around null.
        if (property instanceof BasedataProp) {
            return new DynamicObjectProxy((DynamicObject)obj);
        }
        // A multi-basedata property holds a collection, so it is wrapped as a collection proxy; a
        // null property lookup fails both instanceof tests and the raw value is returned
        // unchanged.
        if (property instanceof MulBasedataProp) {
            return new DynamicObjectCollectionProxy((DynamicObjectCollection)obj);
        }
        return obj;
    }



    /**
     * set value.
     *
     * @param pkValue pkValue.
     */

    public void setId(Object pkValue) {
        this.dynamicObject.set("id", pkValue);
    }


    public DynamicObjectType getDynamicObjectType() {
        return this.dynamicObject.getDynamicObjectType();
    }


    public DynamicObjectProxy getDynamicObject(String propName) {
        // Wraps whatever the object returns, null included.
        return new DynamicObjectProxy(this.dynamicObject.getDynamicObject(propName));
    }

    public IDataEntityType getDataEntityType() {
        return this.dynamicObject.getDataEntityType();
    }


    public DynamicObjectCollectionProxy getDynamicObjectCollection(String propName) {
        return new DynamicObjectCollectionProxy(this.dynamicObject.getDynamicObjectCollection(propName));
    }

    public String getString(String propName) {
        return this.dynamicObject.getString(propName);
    }


    public boolean getBoolean(String propName) {
        return this.dynamicObject.getBoolean(propName);
    }


    public BigDecimal getBigDecimal(String propName) {
        return this.dynamicObject.getBigDecimal(propName);
    }


    public long getLong(String propName) {
        return this.dynamicObject.getLong(propName);
    }


    public Date getDate(String propName) {
        return this.dynamicObject.getDate(propName);
    }


    public ILocaleString getLocaleString(String propName) {
        return this.dynamicObject.getLocaleString(propName);
    }


    public Object getPkValue() {
        return this.dynamicObject.getPkValue();
    }

    public boolean containsProperty(String propName) {
        return dynamicObject.containsProperty(propName);
    }
}
