/*
 * Pushes an audited meal application bill to each enabled trip service supplier. The bill is
 * loaded by the message's billId. Suppliers come from the Supplier enum and are kept only when the
 * operation type is audit and the supplier is enabled. For each supplier,
 * TripCommonUtil.checkIsNeedBill checks the bill's org and company. MEITUAN_NEW then receives the
 * bill number through TripCommonUtil.invoke, while any other supplier goes through the
 * ITripService looked up by its standard trip name. The message is acked after the loop and
 * discarded on a null body or a missing bill.
 */
package kd.fi.er.business.trip.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 商旅集成-用餐申请单同步服务商
 */
public class SyncMealApplicationBillToTripConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(SyncMealApplicationBillToTripConsumer.class);
    /**
     * Holds only "audit", so a submit or any other operation leaves the supplier set empty.
     */
    final static List<String> operationTypeList = new ArrayList(2);

    final static List<String> syncStatusList = new ArrayList(2);

    static {
        operationTypeList.add("audit");
        syncStatusList.add("1");
        syncStatusList.add("2");
    }


    @Override
    public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker messageAcker) {
        try {
            if (Objects.isNull(msgBody)) {
                messageAcker.discard(msgId);
                return;
            }
            logger.info("用餐申请单同步,MQ执行开始:" + JSON.toJSONString(msgBody));
            Map<String, Object> msgMap = (Map<String, Object>) msgBody;
            String billType = (String) msgMap.get("billType");
            // The cast requires billId to arrive as a Long.
            Long billId = (Long) msgMap.get("billId");
            String operationType = (String) msgMap.get("operationType");
            String syncStatus = (String) msgMap.get("syncStatus");


            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billId, "er_mealapplication_bill");
            //单据不存在就返回，丢弃消息
            if (dynamicObject == null) {
                logger.info("单据ID,用餐申请单不存在" + billId);
                messageAcker.discard(msgId);
                return;
            }

            Set<String> serverSet = new HashSet();
            for (Supplier key : Supplier.values()) {
                String server = key.name();
                // When operationType is not audit, the set stays empty and the loop below does
                // nothing, yet the message is still acked rather than discarded.
                if (operationTypeList.contains(operationType) && TripCommonUtil.isEnbleServer(server)) {
                    serverSet.add(server);
                }
            }

            // 单据编号
            String billNo = dynamicObject.getString("billno");
            Long orgId = ErCommonUtils.getPk(dynamicObject.get("org"));
            Long companyId = ErCommonUtils.getPk(dynamicObject.get("company"));
            //组装入参
            Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
            // The shared map has both keys overwritten before each check, so it carries this
            // bill's org and company for every supplier.
            serverSet.forEach((v) -> {
                String server = v;
                orgIdAndCompanyIdMap.put("orgId", orgId);
                orgIdAndCompanyIdMap.put("companyId", companyId);
                if (!TripCommonUtil.checkIsNeedBill(server, orgIdAndCompanyIdMap, "er_mealapplication_bill")) {
                    logger.info("当前申请单{},服务商{},申请单同步类型不符合要求", billNo, server);
                    // Inside the lambda, return skips only this supplier; the rest are still
                    // processed.
                    return;
                }
                if (server.equals(Supplier.MEITUAN_NEW.name())) {
                    Map<String, Object> params = new HashMap<>(2);
                    params.put("billno", dynamicObject.getString("billno"));
                    // This call sits outside a try. An exception from it ends the forEach and
                    // reaches the outer catch before the ack, so the remaining suppliers are not
                    // processed.
                    TripCommonUtil.invoke(server, "er_mealapplication_bill", null, null, params);
                } else {
                    String tripServiceName = TripCommonUtil.getStandtripname().get(server);
                    try {
                        ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                        // A failure for one supplier on this path is logged and the loop moves on
                        // to the next.
                        iTripService.synMealApplicationBillToTrip(billId, syncStatus);
                    } catch (Exception e) {
                        logger.error("商旅集成,用餐申请单同步,MQ执行失败,当前服务商:" + server, e);
                    }
                }

            });
            logger.info(String.format("商旅集成,用餐申请单同步结束,用餐ID:%s", billId));
            messageAcker.ack(msgId);
        } catch (Exception exception) {
            logger.error("用餐申请单MQ执行失败:", exception);
        }
    }
}
