/*
 * Tongcheng user sync job: it fills the job map with the supplier name and the TripMappingNumber
 * codes for batch and by-organization user sync, then delegates to AbstractTripUserTask.execute.
 * The parent class calls back executeFunction, which runs the generic mapping invoke on the
 * "bos_user" entity.
 */
package kd.fi.er.business.trip.task.tongcheng;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.task.common.AbstractTripUserTask;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;

public class DTGtripUserTask extends AbstractTripUserTask {

    private static Log logger = LogFactory.getLog(DTGtripUserTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("同程人员同步开始------");
        JobInfo job = new JobInfo();
        job.setRunByLang(Lang.get());
        // The "server" entry uses the enum name, while executeFunction identifies the supplier by
        // getValue(). These are two different accessors on Supplier.
        map.put("server", Supplier.TONGCHENG.name());
        map.put("syncUser", TripMappingNumber.DTG_SYNC_USER.getCode());
        map.put("syncUserByOrg", TripMappingNumber.DTG_SYNC_USER_BY_ORG.getCode());
        super.execute(requestContext, map);
        logger.info("同程人员同步结束------");
    }

    @Override
    public void executeFunction(Map<String, Object> params, String fieldMappingNumber) {
        // The field-mapping number passed in by the parent selects which of the two configured
        // sync codes runs. The object argument is null.
        TripCommonUtil.invoke(Supplier.TONGCHENG.getValue(), "bos_user", null, fieldMappingNumber, params);
    }
}
