/*
 * Runs the T+2 order update for the XIECHENG supplier for one business type taken from the task
 * parameters. It first asks CTripService to fetch updates from trip settlement, passing it a
 * params map. It then reads orderNums back from that same map and, if the set is present and
 * non-empty, updates the order bills for that business type. Each step catches and logs its own
 * exceptions, so the second step still runs after the first fails.
 */
package kd.fi.er.business.trip.task.ctrip;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * @description 携程订单T+2更新调度任务
 */
public class CTripOrderBillUpdateTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(CTripOrderBillUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> reqParams) throws KDException {

        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());

        if (!isEnble) {
            logger.info("商旅集成,携程服务商未启用,调度任务未执行");
            return;
        }

        logger.info("商旅集成,携程订单,开始执行T+2更新订单调度任务");

        // A missing businesstype parameter becomes the text "null" through String.valueOf.
        String businessType = String.valueOf(reqParams.get("businesstype"));

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("businessType", businessType);
        try {
            logger.info("商旅集成,携程订单,执行T+2更新订单调度任务,入参businessType:" + businessType);

            ITripService cTripService = TripServiceFactory.getTripService("CTripService");
            cTripService.getOrderUpdateFromTripSettel(params);

            logger.info("商旅集成,携程订单,执行T+2更新订单调度任务成功");
        } catch (Exception e) {
            logger.error("商旅集成,携程订单,执行T+2更新订单调度任务失败:", e);
        }

        try {
            // 更新订单
            if (!params.containsKey("orderNums")) {
                return;
            }
            // The value is cast unchecked to a set of strings.
            Set<String> orderNums = (Set<String>) params.get("orderNums");
            if (CollectionUtils.isEmpty(orderNums)) {
                return;
            }
            TripNotReimbursedOrderUtil.updateOrderBill(businessType, orderNums);
        } catch (Exception e) {
            logger.error("商旅集成,携程订单,后续执行T+2更新订单失败:", e);
        }
    }
}
