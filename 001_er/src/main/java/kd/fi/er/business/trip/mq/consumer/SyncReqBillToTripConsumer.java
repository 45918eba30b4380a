/*
 * Pushes trip request bills to the enabled trip service suppliers when a trip request or trip
 * reimbursement bill is processed. For a reimbursement bill, the source trip request bills are
 * found through the bill-flow tracker; otherwise the message's billId is taken as the request bill
 * itself. Enabled suppliers are read from the cached er_biz_info records. For each request bill
 * and supplier, TripCommonUtil.checkIsNeedBill checks org and company, and its result gates a push
 * whose kind depends on approveType. The operation type and bill type are put into
 * ActionLocalCache before any bill is read.
 */
package kd.fi.er.business.trip.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * Description:商旅集成-申请单同步至商旅服务商
 *
 */
public class SyncReqBillToTripConsumer implements MessageConsumer {
    private static Log logger = LogFactory.getLog(SyncReqBillToTripConsumer.class);

    @Override
    public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker ack) {
        if (msgBody == null) {
            ack.discard(msgId);
            return;
        }
        // The message is acked before any work is done. Every later return or failure therefore
        // ends processing without a redelivery, and nothing else acks or discards it.
        ack.ack(msgId);
        logger.info("商旅集成,出差申请单同步,MQ执行开始:" + JSON.toJSONString(msgBody));
        Map<String, Object> msgMap = (Map<String, Object>) msgBody;
        String billtype = (String) msgMap.get("billType");
        Long paramBillId = (Long) msgMap.get("billId");
        String operationType = (String) msgMap.get("operationType");
        String approveType = (String) msgMap.get("approveType");
        String syncStatus = (String)msgMap.get("syncStatus");
        ActionLocalCache localCache = ActionLocalCache.get();
        localCache.put("SyncReq.operationType",operationType);
        localCache.put("SyncReq.billType",billtype );
        Set<Long> ReqBillIds = new HashSet<Long>();
        ReqBillIds.add(paramBillId);
        // Card-grid trip reimbursement bills are ignored.
        if(ErEntityTypeUtils.isCardGridTripReimburseBill(billtype)){
            return;
        }
        // For a reimbursement bill, the set holding the message ID is replaced by the IDs of its
        // er_tripreqbill source bills. If the sources hold no such bills, get returns null and the
        // check below returns.
        if("er_tripreimbursebill".equals(billtype)){
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("er_tripreimbursebill", new Long[] { paramBillId});
            if (sourceBillMap == null || sourceBillMap.size() < 1) {
                return;
            }
            ReqBillIds = sourceBillMap.get("er_tripreqbill");
        }
        if (ReqBillIds == null || ReqBillIds.size() < 1) {
           return;
        }
        // The query matches every ID in the set. For example, a reimbursement built from two
        // request bills yields two rows, and each is pushed separately.
        DynamicObject[] reqBills = QueryServiceHelper
                .query("er_tripreqbill", String.join(",", "billno","isloan","id","applier","company","org"),
                        new QFilter[]{new QFilter("id", "in", ReqBillIds)}).toArray(new DynamicObject[0]);
        if(reqBills.length == 0){
            logger.info("商旅集成,出差申请单同步,出差申请单不存在:"+JSON.toJSONString(msgBody));
            return;
        }
        Set<String> serverSet = new HashSet();
        // The filter asks the cache for enabled records, yet each record's enable flag is still
        // checked below before its number is added.
        QFilter enableFilter = new QFilter("enable","=","1");
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_biz_info",new QFilter[]{enableFilter});
        if(null == dynamicObjectMap ||dynamicObjectMap.isEmpty()){
            logger.info("商旅集成,出差申请单同步,没有启用的服务商："+JSON.toJSONString(msgBody));
            return;
        }
        Iterator<Map.Entry<Object, DynamicObject>> iterator = dynamicObjectMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Object, DynamicObject> next = iterator.next();
            DynamicObject value = next.getValue();
            if(null == value){
                continue;
            }
            String number = value.getString("number");
            // ZHONGXING is included only when syncStatus is exactly "1"; any other status, null
            // included, skips it.
            if(Supplier.ZHONGXING.name().equals(number) && !"1".equals(syncStatus)){
                continue;
            }
            boolean enable = value.getBoolean("enable");
            if(enable){
                serverSet.add(number);
            }
        }
        if(serverSet.isEmpty()){
            logger.info("商旅集成,出差申请单同步,没有启用的服务商");
            return;
        }
        //构造参数
        Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
        for(DynamicObject reqBill : reqBills){
            String billNo = reqBill.getString("billno");
            // A bill flagged isloan gets no push from any supplier.
            if(reqBill.getBoolean("isloan")){
                logger.info("商旅集成,出差申请单同步,同步的单据为出差借款单,出差单编码:" + billNo);
                continue;
            }
            String billId = reqBill.getString("id");
            Long userId  = reqBill.getLong("applier");
            Boolean isSync = true;
            // The reimbursement's company parameter reqbilltoreimbursecount is read once per
            // request bill. Any value above zero sets isSync to false. The supplier loop then
            // skips every push for this bill when isTripReimburseBill accepts the bill type.
            if("er_tripreimbursebill".equals(billtype)){
               DynamicObject[] reimburese = QueryServiceHelper.query("er_tripreimbursebill", "company",
                       new QFilter[]{new QFilter("id", "in", paramBillId)}).toArray(new DynamicObject[0]);
               if (reimburese.length > 0 && null != reimburese[0]) {
                   Long companyID = ErCommonUtils.getPk(reimburese[0].get("company"));
                   int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(companyID,"reqbilltoreimbursecount");
                   if(reqbilltoreimbursecount > 0){
                       isSync = false;
                   }
               }
            }
            Long orgId = reqBill.getLong("org");
            Long companyId = reqBill.getLong("company");
            for(String server : serverSet){
                if(ErEntityTypeUtils.isTripReimburseBill(billtype) && !isSync){
                   continue;
                }
                orgIdAndCompanyIdMap.put("orgId",orgId);
                orgIdAndCompanyIdMap.put("companyId",companyId);
                if (TripCommonUtil.checkIsNeedBill(server,orgIdAndCompanyIdMap,"er_tripreqbill")) {
                    try {
                            // "checkIsVip" calls noApprovalPush and "alreadyApproved" calls
                            // approvalAndCloseBillPush. Any other approveType, null included,
                            // makes no call and logs nothing.
                            if ("checkIsVip".equals(approveType)) {
                                CommonServiceHelper.noApprovalPush(userId,billNo,billId,server,syncStatus);
                            } else if ("alreadyApproved".equals(approveType)) {
                                CommonServiceHelper.approvalAndCloseBillPush(userId,billNo,billId,server,syncStatus);
                            }
                    }catch (Exception e){
                        logger.error("商旅集成,出差申请单同步,MQ执行失败,当前服务商:" + server,e);
                    }
                } else {
                    logger.info("当前申请单{},服务商{},申请单同步类型不符合要求",billNo,server);
                }
            }
        }
        logger.info("商旅集成,出差申请单同步,MQ执行结束");
    }
}
