/*
 * Gaode user sync job: it writes the supplier name and two field-mapping numbers into the job map,
 * then delegates to AbstractTripUserTask.execute. The parent class in turn calls executeFunction
 * with a mapping number.
 */
package kd.fi.er.business.trip.task.gaode;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.task.common.AbstractTripUserTask;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;

public class GtripUserTask extends AbstractTripUserTask {
    private static Log logger = LogFactory.getLog(GtripUserTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("高德人员同步开始-----");

        // These entries go into the caller's map before delegating, so the parent execute receives
        // them with the job's other parameters.
        map.put("server", Supplier.GAODE.name());
        map.put("syncUser", "G_SyncUser_BatchUpsert");
        map.put("syncUserByOrg", "G_SyncUser_ByOrg");

        super.execute(requestContext, map);
        logger.info("高德人员同步结束-----");
    }

    @Override
    public void executeFunction(Map<String, Object> params, String fieldMappingNumber) {
        // The given mapping number and params go straight to the Gaode field-mapping user sync.
        GtripFieldMappingInvoke.syncUser(fieldMappingNumber, params);
    }
}
