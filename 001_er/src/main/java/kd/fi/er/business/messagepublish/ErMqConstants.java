/*
 * Names the MQ log entity and the fields that the resend task loads, sorts and reads.
 */
package kd.fi.er.business.messagepublish;

/**
 * 费用消息队列相关的实体与字段
 */
public class ErMqConstants {

    /**
     * 发送失败待重发的消息（er_mqlog）：消息队列、消息内容（JSON）与创建时间
     */
    public static class ER_MQLOG {
        /**
         * Entity that stores messages waiting to be resent.
         */
        public static final String entityID = "er_mqlog";
        public static final String MESSAGEDATA = "messagedata";
        public static final String MESSAGEDATA_TAG = "messagedata_tag";
        public static final String CREATETIME = "createtime";
    }
}
