/*
 * Pushes a daily vehicle application bill to each enabled trip service supplier when the message's
 * operation type and sync status are both in the accepted lists. The bill ID from the message is
 * used to query the bill's number, applicant, org and company. Enabled suppliers are collected
 * from the Supplier enum. For each bill and supplier, TripCommonUtil.checkIsNeedBill checks the
 * org and company before CommonServiceHelper.dailyVehicleBillPush is called. A failed push for one
 * supplier is logged and the other suppliers still run. The message is acked once the loop ends.
 */
package kd.fi.er.business.trip.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class SyncDilyVehicleBillToTripConsumer implements  MessageConsumer{
    private static Log logger = LogFactory.getLog(SyncDilyVehicleBillToTripConsumer.class);

    /**
     * Filled once in the static block; checked with contains against the message's operationType.
     */
    final static List<String> operationTypeList = new ArrayList(2);

    /**
     * Checked with contains against the message's syncStatus string, so a numeric 1 would not
     * match "1".
     */
    final static List<String> syncStatusList = new ArrayList(2);

    static {
        operationTypeList.add("audit");
        operationTypeList.add("unsubmit");
        operationTypeList.add("submit");
        operationTypeList.add("noapproval");
        syncStatusList.add("1");
        syncStatusList.add("2");
    }

    @Override
    public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker ack) {
        if (msgBody == null) {
            ack.discard(msgId);
            return;
        }
        logger.info("商旅集成,用车申请单同步,MQ执行开始:" + JSON.toJSONString(msgBody));
        Map<String, Object> msgMap = (Map<String, Object>) msgBody;
        if (msgMap.get("billId") == null) {
            ack.discard(msgId);
            return;
        }
        // The cast requires the billId value to be a Long; any other numeric type fails here with
        // a ClassCastException.
        Long paramBillId = (Long) msgMap.get("billId");
        String operationType = (String) msgMap.get("operationType");
        String syncStatus = (String)msgMap.get("syncStatus");
        // Holding one ID, the "in" filter below matches only that bill.
        Set<Long> vehicleBillIds = new HashSet<Long>();
        vehicleBillIds.add(paramBillId);

        QFilter qFilter = new QFilter("id", "in", vehicleBillIds);
        DynamicObjectCollection vehicleBills = QueryServiceHelper.query("er_dailyvehiclebill",
                "id,billno,applier,org,company",
                new QFilter[] { qFilter });
        // A missing bill discards the message and returns.
        if(vehicleBills == null || vehicleBills.size() == 0){
            logger.info("商旅集成,用车申请单同步,用车申请单不存在:"+JSON.toJSONString(msgBody));
            ack.discard(msgId);
            return;
        }
        Set<String> serverSet = new HashSet();
        for(Supplier key : Supplier.values()){
            String server = key.name();
            // The operation-type and status checks do not depend on the supplier. When either
            // check fails, no supplier is added and the message is discarded below. For example,
            // operationType "save" yields an empty set even when every supplier is enabled.
            if(TripCommonUtil.isEnbleServer(server) && operationTypeList.contains(operationType)
                    && syncStatusList.contains(syncStatus)){
                serverSet.add(server);
            }
        }
        if (serverSet.isEmpty()) {
            logger.info("商旅集成,用车申请单同步,没有启用的服务商");
            ack.discard(msgId);
            return;
        }
        //构造参数
        Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
        for(DynamicObject vehicle : vehicleBills) {
            String billNo = vehicle.getString("billno");
            String billId = vehicle.getString("id");
            Long userId = vehicle.getLong("applier");
            Long orgId = vehicle.getLong("org");
            Long companyId = vehicle.getLong("company");
            Object paramValue = ErCommonUtils.getEMParameter(companyId, "syncvehiclebilltotrip");
            // When the company parameter is absent or "0", a submit is pushed only for applicants
            // on the no-approval white list. Audit, unsubmit and noapproval are not gated by this
            // parameter.
            if((paramValue == null || "0".equals(paramValue.toString())) && "submit".equals(operationType)){
                Boolean isNoApprove = CommonServiceHelper.noApprovaWhiteList(userId, "1");
                // continue gives this bill no push for any supplier, yet the message is still
                // acked at the end.
                if(!isNoApprove){
                   continue;
                }
            }
            serverSet.forEach((v) -> {
                String server = v;
                orgIdAndCompanyIdMap.put("orgId",orgId);
                orgIdAndCompanyIdMap.put("companyId",companyId);
                if(TripCommonUtil.checkIsNeedBill(server,orgIdAndCompanyIdMap,"er_dailyvehiclebill")){
                try {
                    CommonServiceHelper.dailyVehicleBillPush(userId,billNo,billId,server,syncStatus);
                } catch (Exception e){
                    logger.error("商旅集成,用车申请单同步,MQ执行失败,当前服务商:" + server,e);
                }
              } else {
                    logger.info("当前申请单{},服务商{},申请单同步类型不符合要求",billNo,server);
                }
            });
        }
        logger.info("商旅集成,用车申请单同步,MQ执行结束");
        // Reached even when every push failed or was skipped, because push errors are caught per
        // supplier.
        ack.ack(msgId);
    }
}
