/*
 * Consumes a message carrying reimbursement bill IDs and flags, and passes them to one of two
 * write-back utilities chosen by entity name. Public and daily reimbursement bills go to the daily
 * utility, card-grid trip reimbursement bills are skipped, and every other entity goes to the trip
 * utility. The message is acked after that call returns. It is discarded on a null body, a resend,
 * missing bill IDs or any exception thrown inside the try.
 */
package kd.fi.er.business.trip.mq.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.er.business.trip.dailybiz.DailyReimWriteBackOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 接收差旅 MQ-报销单反写预订单和结算单
 */
public class ReimburseBillReverseOrderConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(ReimburseBillReverseOrderConsumer.class);
    @Override
    public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker ack) {
        // A resend is discarded rather than processed, so a redelivered message never triggers a
        // second write-back.
        if (msgBody == null || resend) {
            ack.discard(msgId);
            return;
        }
        Map<String, Object> msg = (Map<String, Object>) msgBody;
        List<Object> billIds = (List) msg.get("billIds");// 单据 ID
        boolean isReimburse = (boolean) msg.get("isReimburse");
        boolean isAudit = (boolean) msg.get("isAudit");
        String operateKey = (String) msg.get("operateKey");
        String entityName = (String) msg.get("entityName");
        if (billIds == null) {
            ack.discard(msgId);
            return;
        }
        try {
            if(ErEntityTypeUtils.isPublicReimburseBill(entityName) ||
                 ErEntityTypeUtils.isDailyReimburseBill(entityName)){
                DailyReimWriteBackOrderUtil.reverseOrderBill(billIds,isReimburse,isAudit,operateKey,entityName);
            } else {
                // Card-grid trip reimbursement bills call neither utility, but the message is
                // still acked.
                if(!ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)){
                    TripReimWriteBackOrderUtil.reverseOrderBill(billIds,isReimburse,isAudit,operateKey);
                }
            }
            ack.ack(msgId);
        } catch (Exception e){ //捕获异常，不抛异常
            logger.error("商旅集成,差旅报销单反写订单和结算单,执行出错:",e);
            ack.discard(msgId);
        }
    }
}
