/*
 * Relays an order status notification to a message channel. For a request with order_id, it loads
 * the er_agent_recommendplan whose ordernum matches. It derives the channel from the plan's
 * sessionid through ErAIUtils. It then sends a booking entry's agentvalue_tag JSON with status set
 * to notify_type. verifyData returns null for every input, so doOperation always runs.
 */
package kd.fi.er.business.trip.openapi.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.utils.ErAIUtils;

public class TripAINotifyHandler
{
    private static Log logger;
    static {
        logger = LogFactory.getLog(TripAINotifyHandler.class);
    }

    public ApiResult doHandleAINotify(Map<String, Object> params) {
        ApiResult result = verifyData(params);
        if (result != null)
            return result;
        result = doOperation(params);
        return result;
    }

    private ApiResult verifyData(Map<String, Object> params) {
        return null;
    }


    private ApiResult doOperation(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        // Requires notify_type to be non-null, since toString is called on it;
        // ErCustomServletApiService checks this before creating the handler.
        String notifyType = params.get("notify_type").toString();
        // Without order_id, an untouched ApiResult comes back and nothing is sent.
        if(null != params.get("order_id")) {
            DynamicObject recommendplan = BusinessDataServiceHelper.loadSingle("er_agent_recommendplan",
                    "id,sessionid,orderentry.ordernum,entryentity.agentnumber,entryentity.agentvalue_tag",
                    new QFilter[]{new QFilter("ordernum", "=", params.get("order_id"))});
            if(null == recommendplan) {
                result.setSuccess(Boolean.FALSE);
                // No plan has this order number, so the request fails with nothing sent.
                result.setMessage("NOT FOUND ORDERNUM");
                return result;
            }
            else {
                // Only the pair's value is used, as the target passed to the sender.
                Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(recommendplan.getString("sessionid"));
                String identifytype = sessionPair.getValue();
                DynamicObjectCollection entryentity = recommendplan.getDynamicObjectCollection("entryentity");

                // The loop breaks at the first entry numbered hotelBook, flightBook or trainBook,
                // so each notification sends at most one message. For entries [search, flightBook,
                // hotelBook], only flightBook's tag is sent.
                Iterator entryiterator = entryentity.iterator();
                while(entryiterator.hasNext()) {
                    DynamicObject dynamicObject = (DynamicObject)entryiterator.next();
                    String agentnumber = dynamicObject.getString("agentnumber");
                    String agentvalue_tag = dynamicObject.getString("agentvalue_tag");
                    if(null != agentnumber && "hotelBook".equals(agentnumber)) {
                        // agentvalue_tag must parse as a JSON object; any status key in it is
                        // replaced by the notification type.
                        JSONObject jsonObject = JSON.parseObject(agentvalue_tag);
                        jsonObject.put("status", notifyType);
                        MsgSendFactory.getSender().send(identifytype, jsonObject.toJSONString());
                        break;
                    }
                    if(null != agentnumber && "flightBook".equals(agentnumber)) {
                        JSONObject jsonObject = JSON.parseObject(agentvalue_tag);
                        jsonObject.put("status", notifyType);
                        MsgSendFactory.getSender().send(identifytype, jsonObject.toJSONString());
                        break;
                    }
                    if(null != agentnumber && "trainBook".equals(agentnumber)) {
                        JSONObject jsonObject = JSON.parseObject(agentvalue_tag);
                        jsonObject.put("status", notifyType);
                        MsgSendFactory.getSender().send(identifytype, jsonObject.toJSONString());
                        break;
                    }
                }
                // Success is set even when no booking entry matched and nothing was sent.
                result.setSuccess(Boolean.TRUE);
            }
            return result;
        }
        else {
            return result;
        }
    }
}
