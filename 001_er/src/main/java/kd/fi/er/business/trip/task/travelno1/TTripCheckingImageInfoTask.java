/*
 * When the CHAILVYIHAO supplier is enabled, this scheduled job asks the TTripService trip service
 * to sync checking-statement image information: flight itineraries, train ticket stubs and
 * invoices. Any exception is logged rather than propagated.
 */
package kd.fi.er.business.trip.task.travelno1;

import java.util.HashMap;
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
 * @Description: 差旅壹号获取影像信息调度任务
 */
public class TTripCheckingImageInfoTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(TTripCheckingImageInfoTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // When the supplier is disabled, the job returns right away and only logs that it did not
        // run.
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.name());
        if (!isEnble) {
            logger.info("商旅集成,差旅壹号服务商未启用,调度任务未执行");
            return;
        }
        logger.info("商旅集成,差旅壹号月结账单获取机票行程/火车票根/发票信息,开始执行,费用商旅从差旅壹号同步影像调度任务---TTripCheckingImageInfoTask");
        try {
            ITripService ttripService = TripServiceFactory.getTripService("TTripService");
            // The job's own parameter map is not forwarded. The service receives a new map holding
            // only the "server" key, set to the supplier's enum name.
            Map<String,Object> params = new HashMap<>();
            params.put("server", Supplier.CHAILVYIHAO.name());
            ttripService.syncCheckingImageInfoFromTrip(params);
            logger.info("商旅集成,差旅壹号月结账单,费用商旅从差旅壹号同步月结账单任务执行成功---TTripCheckingImageInfoTask");
        } catch ( Exception e ) {
            logger.error("商旅集成,差旅壹号月结账单获取机票行程/火车票根/发票信息失败:", e);
        }
    }
}
