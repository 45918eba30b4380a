/*
 * Adds nothing to DynamicObjectProxy; it only passes the wrapped DynamicObject to the parent
 * constructor.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.entity.DynamicObject;

public class InvoiceServiceProxyDynamicObject extends DynamicObjectProxy{

    public InvoiceServiceProxyDynamicObject(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
