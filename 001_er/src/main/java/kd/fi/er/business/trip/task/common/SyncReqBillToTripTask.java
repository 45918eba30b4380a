/*
 * Resends trip request bills whose earlier sync failed, as a scheduled task. It reads
 * er_tripsync_log rows with function tripReqBillInvoke and status B, groups their bill ids by
 * server, and maps each server to a service name through TripCommonUtil.getStandtripname. It then
 * asks that service to resync each bill with the flag "1". One try block wraps the whole run, so
 * the first exception ends it, skips any remaining servers, and is only logged.
 */
package kd.fi.er.business.trip.task.common;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class SyncReqBillToTripTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(SyncReqBillToTripTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info("商旅集成,集成日志中失败的出差单再次同步,调度任务执行开始.");

        try {
            QFilter filterFail = new QFilter("function", "=",  "tripReqBillInvoke");
            filterFail.and(new QFilter("status", "=",  "B"));
            // 日志中同步失败的出差单
            Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache("er_tripsync_log", "server, billid", new QFilter[]{filterFail});

            // A null or empty result returns from inside the try, so the closing "end" log line is
            // not written for that run.
            if (rows == null || rows.size() < 1) {
                return;
            }

            // Rows with a blank billid or server are dropped, e.g. rows (s1,10), (s1,11), (s2,12)
            // become {s1:[10,11], s2:[12]}.
            Map<String, List<Object>> params = rows.values().stream().filter(row -> StringUtils.isNotBlank(row.getString("billid"))
                            && StringUtils.isNotBlank(row.getString("server")))
                    .collect(Collectors.groupingBy(row -> row.getString("server"),
                            Collectors.mapping(row -> row.get("billid"), Collectors.toList())));

            // 按服务商分别重新同步出差单
            for (Map.Entry<String, List<Object>> param : params.entrySet()) {

                String server = param.getKey();
                List<Object> billids = param.getValue();
                String tripServiceName = TripCommonUtil.getStandtripname().get(server);
                ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                billids.forEach(billid -> iTripService.synReqbillToTrip(billid, "1"));
            }
        } catch (Exception e) {
            logger.error("商旅集成,集成日志中失败的出差单再次同步,调度任务执行失败:", e);
        }

        logger.info("商旅集成,集成日志中失败的出差单再次同步,调度任务执行结束.");

    }
}
