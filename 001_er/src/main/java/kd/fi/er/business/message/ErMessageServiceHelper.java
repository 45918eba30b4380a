/*
 * Sends message-center notifications, one message per bill or order. sendMessage and
 * sendMessageByBillDO resolve each bill's receiver through getUserId and send through send.
 * sendMessageByBillId sends to a fixed user list for each bill id. sendTripOrderConfrimMessage
 * reminds order bookers and can raise and save their reminder count. All messages are built in
 * newMessage, which sets the type, channels, scene, entity, receivers and business id.
 */
package kd.fi.er.business.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用/商旅单据的消息通知：按消息场景（模板）给单据上的人员或指定人员发送消息中心消息，每张单据一条。
 */
public class ErMessageServiceHelper {

    private static final Log logger = LogFactory.getLog(ErMessageServiceHelper.class);

    /** 商旅订单确认提醒的消息场景 */
    private static final String TRIP_ORDER_CONFIRM = "trip_order_confirm";

    private ErMessageServiceHelper() {
    }

    /**
     * 给每张单据上 userField 字段的人员发送消息（如付款后通知申请人）
     *
     * @param bills 单据
     * @param entityNumber 单据标识
     * @param userField 接收人字段
     * @param tplScene 消息场景
     */
    public static void sendMessage(DynamicObject[] bills, String entityNumber, String userField, String tplScene) {
        // Only reorders the arguments for sendMessageByBillDO.
        sendMessageByBillDO(tplScene, entityNumber, bills, userField);
    }

    /**
     * 给每张单据上 userField 字段的人员发送消息；字段可以是人员，也可以是人员id
     */
    public static void sendMessageByBillDO(String tplScene, String entityNumber, DynamicObject[] bills, String userField) {
        // A null array sends nothing; an empty array loops zero times.
        if (bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            Long userId = getUserId(bill, userField);
            // A bill with no resolvable receiver is logged and skipped while the others are still
            // sent.
            if (userId == null) {
                logger.info(String.format("单据%s没有消息接收人，不发送消息。", bill.getPkValue()));
                continue;
            }
            send(tplScene, entityNumber, bill, Collections.singletonList(userId));
        }
    }

    /**
     * 按单据id给指定的人员发送消息，每张单据一条
     */
    public static void sendMessageByBillId(String tplScene, String entityNumber, Collection<Long> billIds, List<Long> userIds) {
        // Nothing is sent without bill ids or without at least one receiver.
        if (billIds == null || userIds == null || userIds.isEmpty()) {
            return;
        }
        for (Long billId : billIds) {
            MessageInfo message = newMessage(tplScene, entityNumber, billId, userIds);
            message.setTitle(ResManager.loadKDString("单据消息通知", "ErMessageServiceHelper_0", "fi-er-business"));
            // Only ids are available here, so the content shows the bill id, whereas send shows
            // billno when the type has one.
            message.setContent(String.format(ResManager.loadKDString("单据（%s）有新的通知，请查看。", "ErMessageServiceHelper_1",
                    "fi-er-business"), billId));
            MessageCenterServiceHelper.sendMessage(message);
        }
    }

    /**
     * 提醒预订人确认商旅订单。
     *
     * @param orders 商旅订单
     * @param entityNumber 订单标识
     * @param isAuto 系统自动提醒：已确认或已提醒过的订单不再提醒；手工提醒则每张都提醒
     * @param addNoticeTimes 提醒后累加订单的提醒次数并保存
     */
    public static void sendTripOrderConfrimMessage(DynamicObject[] orders, String entityNumber, boolean isAuto, boolean addNoticeTimes) {
        if (orders == null) {
            return;
        }
        List<DynamicObject> noticed = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            // In auto mode, confirmed orders and orders already reminded are skipped. For example,
            // an order with noticetimes 1 is skipped automatically but still reminded on a manual
            // request.
            if (isAuto && (order.getBoolean("isconfirm") || order.getInt("noticetimes") > 0)) {
                continue;
            }
            // The receiver is the booker in sourcebookedid; an order without one is neither sent
            // nor counted.
            Long userId = getUserId(order, "sourcebookedid");
            if (userId == null) {
                continue;
            }
            MessageInfo message = newMessage(TRIP_ORDER_CONFIRM, entityNumber, order.getPkValue(), Collections.singletonList(userId));
            message.setTitle(ResManager.loadKDString("商旅订单确认提醒", "ErMessageServiceHelper_2", "fi-er-business"));
            message.setContent(String.format(ResManager.loadKDString("请确认商旅订单%s。", "ErMessageServiceHelper_3", "fi-er-business"),
                    order.getString("ordernum")));
            MessageCenterServiceHelper.sendMessage(message);
            noticed.add(order);
        }
        // Only orders actually sent are counted, and they are saved in one batch. For example,
        // noticetimes goes from 0 to 1, so the next automatic run skips that order.
        if (addNoticeTimes && !noticed.isEmpty()) {
            for (DynamicObject order : noticed) {
                order.set("noticetimes", order.getInt("noticetimes") + 1);
            }
            SaveServiceHelper.save(noticed.toArray(new DynamicObject[0]));
        }
    }

    private static void send(String tplScene, String entityNumber, DynamicObject bill, List<Long> userIds) {
        MessageInfo message = newMessage(tplScene, entityNumber, bill.getPkValue(), userIds);
        // For bill types without a billno property, the primary key text stands in for the number
        // shown.
        String billNo = bill.getDynamicObjectType().getProperty("billno") == null ? String.valueOf(bill.getPkValue())
                : bill.getString("billno");
        message.setTitle(ResManager.loadKDString("单据消息通知", "ErMessageServiceHelper_0", "fi-er-business"));
        message.setContent(String.format(ResManager.loadKDString("单据（%s）有新的通知，请查看。", "ErMessageServiceHelper_1",
                "fi-er-business"), billNo));
        MessageCenterServiceHelper.sendMessage(message);
    }

    private static MessageInfo newMessage(String tplScene, String entityNumber, Object billId, List<Long> userIds) {
        MessageInfo message = new MessageInfo();
        message.setType("message");
        // Channels are looked up again for every message built.
        message.setNotifyType(MessageCenterServiceHelper.getChannelsOfMsgType("message"));
        message.setTplScene(tplScene);
        message.setEntityNumber(entityNumber);
        // Copied into a new list, so the message does not share the caller's list, which may be an
        // immutable singleton.
        message.setUserIds(new ArrayList<>(userIds));
        // A numeric key becomes the business id directly and numeric text is parsed; for example,
        // "123" gives 123. Null or text such as "A1" leaves the business id unset.
        if (billId instanceof Number) {
            message.setBizDataId(((Number) billId).longValue());
        } else if (billId != null && StringUtils.isNumeric(billId.toString())) {
            message.setBizDataId(Long.valueOf(billId.toString()));
        }
        return message;
    }

    /**
     * 接收人：字段值为人员时取其id，为数字或数字文本时即为id；字段名不区分大小写
     */
    private static Long getUserId(DynamicObject bill, String userField) {
        // Only the given spelling and its all-lowercase form are tried; for example,
        // "SourceBookedId" falls back to "sourcebookedid".
        String field = userField;
        if (bill.getDynamicObjectType().getProperty(field) == null) {
            field = userField.toLowerCase();
            if (bill.getDynamicObjectType().getProperty(field) == null) {
                return null;
            }
        }
        Object value = bill.get(field);
        // A referenced object contributes its primary key, parsed from text.
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : Long.valueOf(pk.toString());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null && StringUtils.isNumeric(value.toString())) {
            return Long.valueOf(value.toString());
        }
        // Null, non-numeric text or any other value type yields null, and callers then skip the
        // bill.
        return null;
    }
}
