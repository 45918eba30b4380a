/*
 * When the CHAILVYIHAO supplier is enabled, this scheduled job triggers an order sync from that
 * supplier through the TTripService trip service. Exceptions are logged, not rethrown.
 */
package kd.fi.er.business.trip.task.travelno1;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * @Description: 差旅壹号订单调度任务
 */
public class TTripOrderTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(TTripOrderTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // With the supplier disabled, the job logs and returns before the service is looked up.
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.name());
        if (!isEnble) {
            logger.info("商旅集成,差旅壹号服务商未启用,调度任务未执行");
            return;
        }
        try {
            ITripService ttripService = TripServiceFactory.getTripService("TTripService");
            // The argument is null, so the job's parameter map never reaches the order sync.
            ttripService.synOrderFromTrip(null);
        } catch ( Exception e ) {
            logger.error("商旅集成,差旅壹号订单,费用商旅从差旅壹号同步订单调度任务执行失败:", e);
        }
    }
}
