/*
 * Runs the hotel booking skill. invokeAgentService always builds a fresh invokeGaiParams map and
 * hands it to the base service. The map holds the scheme's bill id, the hotel booking agent number
 * and, when one is found, the hotel search result stored on the scheme. formatAgentValue parses
 * the skill's hotelInfo reply into a JSON object, returning null on failure, a blank reply or a
 * parse error.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.agent.AbstractAgentService;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

import org.apache.commons.lang3.StringUtils;

public class HotelBookAgent extends AbstractAgentService {
    private static final Log logger = LogFactory.getLog(HotelBookAgent.class);
    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        return new ThinkingStep(ResManager.loadKDString("酒店预订中...","er_ai_text_14","fi-er-business"),ResManager.loadKDString("酒店预订","er_ai_text_15","fi-er-business"),
                ResManager.loadKDString("酒店预订","er_ai_text_15","fi-er-business"));
    }

    @Override
    protected Long getSKillId() {
        // Resolves the er_process_hotel_booking process id; the literal is returned only when no
        // such gai_process record exists.
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFilter[]{new QFilter("number", "=", "er_process_hotel_booking")});
        if(query != null && !query.isEmpty()){
            return query.get(0).getLong("id");
        }
        return 2213989399966791680L;
    }

    @Override
    protected Map<String, Object> invokeAgentService(Map<String, Object> params) {
        // A new map replaces any invokeGaiParams already in params, so keys set earlier are not
        // carried over.
        Map<String, Object> invokeGaiParams = new HashMap<>();
        DynamicObject scheme = (DynamicObject) params.get("scheme");
        invokeGaiParams.put("billId", String.valueOf(scheme.getLong("billid")));
        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        invokeGaiParams.put("agentNumber", AgentNumberEnum.HOTEL.getBook());
        for (DynamicObject entry:entryentity
        ) {
            // Reads the entry saved under the hotel search agent number, not the booking one; the
            // first entry that parses supplies hotelInfo.
            if(AgentNumberEnum.HOTEL.getSearch().equals(entry.getString("agentnumber")) && StringUtils.isNotBlank(entry.getString("agentvalue_tag"))){
                String agentvalue = entry.getString("agentvalue_tag");
                try {
                    JSONObject jsonObject = JSON.parseObject(agentvalue);
                    JSONObject extra_info = jsonObject.getJSONObject("extra_info");
                    // Lifts every key of extra_info to the top level, beside the card fields. A
                    // missing extra_info makes putAll throw, which is logged, and the next
                    // matching entry is tried.
                    jsonObject.putAll(extra_info);
                    invokeGaiParams.put("hotelInfo", jsonObject.toJSONString());
                }catch (Exception e){
                    logger.info("HotelBookAgent invokeAgentService error", e);
                    continue;
                }
                break;
            }
        }
        // If no entry parsed, the call still goes ahead, just without hotelInfo.
        params.put("invokeGaiParams", invokeGaiParams);
        return super.invokeAgentService(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> params, Map<String, Object> result) {
        // Success means errCode equals the string "0"; the reply's hotelInfo string is then parsed
        // as it is.
        if(result != null && "0".equals(result.get("errCode"))){
            Map<String, Object> data = (Map<String, Object>)result.getOrDefault("data", new HashMap<>());
            String hotelInfo = (String) data.getOrDefault("hotelInfo", "");
            if(StringUtils.isBlank(hotelInfo)){
                return null;
            }
            try {
                return JSON.parseObject(hotelInfo);
            }catch (Exception e){
                logger.info("HotelBookAgent formatAgentValue error", e);
                return null;
            }
        }
        return null;
    }
}
