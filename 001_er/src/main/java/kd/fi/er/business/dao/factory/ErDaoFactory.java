/*
 * Builds a new ErDaoOrmImpl for the given entity name on each call, with nothing cached or shared.
 */
package kd.fi.er.business.dao.factory;

import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.impl.ErDaoOrmImpl;
import kd.sdk.annotation.SdkDeprecated;

public class ErDaoFactory {

    /**
     * @deprecated 请直接使用new
     */
    @SdkDeprecated
    public static IErDao getInstance(String entityName) {
        return new ErDaoOrmImpl(entityName);
    }

}
