/*
 * Sends each booker one in-app reminder giving how many of their trip orders are overdue for
 * reimbursement. TripOrderBillOvertimeHelper.getOrderToRemind supplies the orders, which are
 * counted per booker primary key taken from sourcebookedid. Each count then becomes one message
 * built by createMessageInfo. A failed send is logged as a warning and the loop goes on to the
 * next booker, so one bad user does not stop the rest.
 */
package kd.fi.er.business.trip.task.common;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * @description：差旅订单已超期,置为提醒站内信
 */
public class TripReimBillOverdueRemindTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(TripReimBillOverdueRemindTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> reqParams) throws KDException {
		// 获取需要提醒的订单
		List<DynamicObject> orderToRemind = new TripOrderBillOvertimeHelper().getOrderToRemind();
		// Booker key to number of overdue orders; keys are cast to Long when each message is
		// built.
		Map<Object, Long> orderToRemindMap = new HashMap<>();
		// 按预订人统计超期订单数
		for (DynamicObject order : orderToRemind) {
			Object creatorPkValue = ErCommonUtils.getPk(order.get("sourcebookedid"));
			// Orders with no booker key are skipped and count toward nobody.
			if (creatorPkValue == null) {
				continue;
			}
			// The first order for a booker stores 1 and each later one adds 1, e.g. three orders
			// booked by user 7 leave the entry 7 -> 3.
			if (!orderToRemindMap.containsKey(creatorPkValue)) {
				orderToRemindMap.put(creatorPkValue, 1L);
			} else {
				Long count = orderToRemindMap.get(creatorPkValue);
				orderToRemindMap.put(creatorPkValue, count + 1);
			}
		}

		logger.info("差旅订单报销超期提醒,发送消息个数：" + orderToRemindMap.size());
		for (Map.Entry<Object, Long> entry : orderToRemindMap.entrySet()) {
			MessageInfo message = createMessageInfo((Long) entry.getKey(), entry.getValue());
			try {
				MessageCenterServiceHelper.sendMessage(message);
			} catch (Exception e) {
				logger.warn("差旅订单报销超期提醒,userId:" + entry.getKey() + ";发送消息失败：" + message + ";exceptMessage:" + e.getMessage());
			}
		}
	}

	/**
	 * 构建消息
	 * */
	private MessageInfo createMessageInfo(Long userId, Long count) {
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setTag(ResManager.loadKDString("差旅报销", "TripReimBillOverdueRemindTask_0", "fi-er-business", new Object[0]));
		messageInfo.setTitle(ResManager.loadKDString("报销提醒", "TripReimBillOverdueRemindTask_1", "fi-er-business", new Object[0]));
		// The default text carries the count through the %1$s placeholder, e.g. a count of 3 fills
		// it to read 3 orders.
		String content = ResManager.loadKDString("您有%1$s个商旅订单已超期，请登录系统进行报销。",
				"TripReimBillOverdueRemindTask_2", "fi-er-business", new Object[0]);
		List<String> messageTemplate = MessageCenterServiceHelper.getMessageTemplateByFilters("message", "yunzhijia", "er_order_overdue_remind_msg", "er_tripreimbursebill");
		// Only the first template returned for the yunzhijia channel and this message number is
		// used; its content replaces the default text.
		if (messageTemplate != null && messageTemplate.size() > 0) {
			// 有云之家消息模板时使用模板内容
			content = JSONObject.parseObject(messageTemplate.get(0)).getString("content");
		}
		// Whichever text was chosen, default or template, is passed to String.format with the
		// count as its one argument.
		messageInfo.setContent(String.format(content, count));
		// Each message targets exactly one user, the booker being counted.
		messageInfo.setUserIds(new ArrayList<>(Collections.singletonList(userId)));
		messageInfo.setType("message");
		messageInfo.setMobContentUrl("");
		// The notify type is whatever channel set is configured for the "message" type.
		String messageChannels = MessageCenterServiceHelper.getChannelsOfMsgType("message");
		messageInfo.setNotifyType(messageChannels);
		messageInfo.setPubaccNumber("systempubacc");
		return messageInfo;
	}
}
