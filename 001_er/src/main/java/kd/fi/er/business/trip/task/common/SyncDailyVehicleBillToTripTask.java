/*
 * Scheduled task that resends vehicle-request bills whose er_tripsync_log rows have function
 * dailyVehicleBillInvoke and status "B". It groups the bill ids by supplier number and resolves
 * each supplier to its trip service through the standard trip name map and the service factory. It
 * then calls synDilyVehicleToTrip once per bill id.
 */
package kd.fi.er.business.trip.task.common;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 同步日志中失败的用车申请单
 *
 */
public class SyncDailyVehicleBillToTripTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(SyncDailyVehicleBillToTripTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info("商旅集成,集成日志中失败的用车申请单再次同步,调度任务执行开始.");
        try {
            // 获取集成日志中处理失败的用车申请单
            QFilter qFilter = new QFilter("function", "=", "dailyVehicleBillInvoke");
            qFilter.and("status", "=", "B");

            DynamicObjectCollection rows = QueryServiceHelper.query("er_tripsync_log",
                    "server, billid", new QFilter[]{qFilter});

            // With no matching rows, the task returns before logging its end message.
            if (rows == null || rows.size() < 1) {
                return;
            }

            // 根据服务商分组,进行处理
            Map<String, List<Object>> params =  rows.stream().filter(row ->
                    StringUtils.isNotBlank(row.getString("billid")) &&StringUtils.isNotBlank(row.getString("server")))
                    .collect(Collectors.groupingBy(row -> row.getString("server"),
                            Collectors.mapping(row -> row.get("billid"), Collectors.toList())));


            for (Map.Entry<String, List<Object>> param : params.entrySet()) {
                final String server = param.getKey();

                final List<Object> billids = param.getValue();
                String tripServiceName = TripCommonUtil.getStandtripname().get(server);
                ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                // The whole loop sits in one try, so an exception on one bill stops all remaining
                // bills and suppliers; the end message is still logged.
                billids.forEach(billid -> iTripService.synDilyVehicleToTrip(billid,"1"));

            }
        }catch (Exception e) {
            logger.error("商旅集成,集成日志中失败的用车申请单再次同步,调度任务执行失败:", e);
        }

        logger.info("商旅集成,集成日志中失败的用车申请单再次同步,调度任务执行结束.");
    }
}
