/*
 * Filters user data through SyncUserUtils.checkGrantUser under the Supplier.GAODE name before the
 * inherited field mapping; a null result skips mapping and is returned.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;

public class GtripSyncUserInvoke extends GtripCommonInvoke {


    @Override
    public Object fieldmapping(Object datas) {
        String serverName = Supplier.GAODE.name();
        datas = SyncUserUtils.checkGrantUser(serverName, datas, this.tripSyncLogParam);
        if (datas == null) {
            return datas;
        }
        return super.fieldmapping(datas);
    }
}
