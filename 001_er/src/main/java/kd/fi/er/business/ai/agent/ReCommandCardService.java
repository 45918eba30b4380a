/*
 * Builds the recommendation card for a plan and sends it to the assistant of the session's
 * identify type. sendCard combines a payload holding the plan's fid with a message. The message
 * carries each successful agent's value, the title and, when confirmation is needed, a booking
 * button.
 */
package kd.fi.er.business.ai.agent;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.agent.bean.RecommendPlanBean;
import kd.fi.er.business.utils.ErAIUtils;

public class ReCommandCardService {
    private static Log logger = LogFactory.getLog(ReCommandCardService.class);
    private static final String TRIPCARD = "tripCard";
    /**
     * Entry status codes; callAgents writes the same values, 1 and 2, into fentrystatus.
     */
    public static final String ENTRY_STATUS_SUCCESS = "1";  // 执行成功
    public static final String ENTRY_STATUS_ERROR = "2";    // 执行失败

    /**
     * 发送卡片
     *
     * @param plan 推荐方案实体
     * @return boolean  发送成功返回true，失败返回false
     */
    public boolean sendCard(RecommendPlanBean plan) {
        if (plan == null) {
            return false;
        }

        String schemetype = plan.getSchemetype();
        // Only tripCard plans are sent; any other schemetype, including null, returns false and
        // sends nothing.
        if (TRIPCARD.equals(schemetype)) {
            try {
                Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                String identifytype = sessionPair.getValue();
                JSONObject payLoad = constructPayload(plan);
                JSONObject message = constructMessage(plan);
                ErAIUtils.sendMsgToErAssistant(identifytype, schemetype, message, payLoad);
                return true;
            } catch (Exception e) {
                // A failure during session lookup, message building or sending is logged and
                // reported as false.
                logger.error("Failed to send card:", e);
                return false;
            }
        }
        return false;
    }

    /**
     * 构建载荷
     *
     * @param plan 推荐方案实体
     * @return JSONObject 载荷
     */
    private JSONObject constructPayload(RecommendPlanBean plan) {
        JSONObject payLoad = new JSONObject();
        payLoad.put("schemaId", String.valueOf(plan.getFid()));
        return payLoad;
    }

    /**
     * 构建消息
     *
     * @param plan 推荐方案实体
     * @return JSONObject 消息
     */
    private JSONObject constructMessage(RecommendPlanBean plan) {
        JSONObject message = new JSONObject();
        // Keys each successful entry's parsed value by its agent number and leaves failed entries
        // out.
        for (RecommendPlanBean.Entry entry : plan.getEntryList()) {
            if (ENTRY_STATUS_SUCCESS.equals(entry.getEntrystatus())) {
                try {
                    // A value that does not parse as JSON is dropped silently, so that agent is
                    // missing from the card instead of failing the whole card.
                    message.put(entry.getAgentnumber(), JSONObject.parse(entry.getAgentvalue()));
                } catch (Exception ignored) {

                }
            }
        }
        message.put("title", plan.getTitle());
        // needConfirm is true for new and re-recommended plans and false after booking, as
        // callAgents sets it.
        if (plan.getNeedConfirm()) {
            JSONObject confirm = new JSONObject();
            confirm.put("text", ResManager.loadKDString("预订", "er_ai_text_22", "fi-er-business"));
            message.put("confirm", confirm);
        }
        return message;
    }
}
