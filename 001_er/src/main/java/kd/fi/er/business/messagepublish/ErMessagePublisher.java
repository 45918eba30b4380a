/*
 * Publishes a message to a named MQ queue through a simple publisher that is closed in every case.
 * If publishing throws and persistence is requested, the queue name and the JSON form of the
 * message are saved as a log record. The MQ log scheduled task is then enabled when its status is
 * 0. The boolean result is true only when publish returns without throwing.
 */
package kd.fi.er.business.messagepublish;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.log.task.ErMQLogCheckTask;
import kd.sdk.annotation.SdkDeprecated;

public class ErMessagePublisher {

    private static final Log logger = LogFactory.getLog(ErMessagePublisher.class);

    /**
     * 费用组发送消息
     *
     * @deprecated
     */
    @SdkDeprecated
    public static void publishMessageToMq(String region, String queue, Object messageContent) {
        // This overload always asks for persistence on failure and discards the boolean result.
        publishMessageToMq(region, queue, messageContent, true);
    }

    /**
     * 费用组发送消息
     */
    public static boolean publishMessageToMq(String region, String queue, Object messageContent, boolean isPresist) {
        // This stays false unless publish completes without an exception.
        boolean result = false;
        MessagePublisher msgPublisher = null;
        try {
            msgPublisher = MQFactory.get().createSimplePublisher(region, queue);
            logger.info("\u8d39\u7528\u7ec4\u53d1\u9001\u6d88\u606f\u5230mq\u670d\u52a1\u5668region:[" + region + "],queue:[" + queue + "],messageContent:" + messageContent);
            msgPublisher.publish(messageContent);
            result = true;
        } catch (Exception ex) {
            logger.error("\u8d39\u7528\u7ec4\u53d1\u9001\u6d88\u606f\u5230mq\u670d\u52a1\u5668\u4e2d\u51fa\u73b0\u5f02\u5e38region:[" + region + "],queue:[" + queue + "] , " + ex);
            if (isPresist) {
                // The saved record holds the queue name in MESSAGEDATA and the message's JSON text
                // in MESSAGEDATA_TAG, stamped with the current time.
                DynamicObject mqlog = BusinessDataServiceHelper.newDynamicObject(ErMqConstants.ER_MQLOG.entityID);
                mqlog.set(ErMqConstants.ER_MQLOG.MESSAGEDATA, queue);
                mqlog.set(ErMqConstants.ER_MQLOG.MESSAGEDATA_TAG, JSONObject.toJSONString(messageContent));
                mqlog.set(ErMqConstants.ER_MQLOG.CREATETIME, new Date());
                SaveServiceHelper.save(new DynamicObject[]{mqlog});
                // MQLog调度任务处于停止状态时启用
                if ("0".equals(ErMQLogCheckTask.getMQLogScheduleDO().getString("status"))) {
                    // A failed enable is only logged, and the method still returns false for the
                    // failed publish.
                    OperationResult setOnceResult = ErMQLogCheckTask.enableMQLogSchedule();
                    if (!setOnceResult.isSuccess()) {
                        logger.error("\u542f\u7528MQLog\u8c03\u5ea6\u4efb\u52a1\u5931\u8d25\u3002", setOnceResult.getMessage());
                    }
                }
            }
        } finally {
            // The publisher is null when createSimplePublisher itself threw, so close runs only
            // when a publisher exists.
            if (msgPublisher != null) {
                msgPublisher.close();
            }
        }
        return result;
    }
}
