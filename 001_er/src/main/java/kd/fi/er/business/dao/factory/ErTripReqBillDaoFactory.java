/*
 * Script-exposed factory whose only method returns a new ErTripReqBillDaoOrmImpl on each call,
 * holding no state between calls.
 */
package kd.fi.er.business.dao.factory;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.er.business.dao.IErTripReqBillDao;
import kd.fi.er.business.dao.impl.ErTripReqBillDaoOrmImpl;
import kd.sdk.annotation.SdkDeprecated;

@KSObject
public class ErTripReqBillDaoFactory {

    /**
     * @deprecated 请直接使用new
     */
    @KSMethod
    @SdkDeprecated
    public static IErTripReqBillDao getInstance() {
        return new ErTripReqBillDaoOrmImpl();
    }
}
