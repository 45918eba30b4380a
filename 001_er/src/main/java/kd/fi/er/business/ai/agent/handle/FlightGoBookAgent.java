/*
 * Books a flight by running a process looked up by number, fed with the flight picked by the
 * matching search step of a recommended plan. invokeAgentService decides between outbound and
 * return using an agentNumber that a subclass may have put into invokeGaiParams. It then fills in
 * billId and flightInfo from the scheme in params and delegates to the base invocation.
 * formatAgentValue turns the flightInfo string of a successful result into JSON and returns null
 * on any failure.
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
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

public class FlightGoBookAgent extends AbstractAgentService {

    private final static Log logger = LogFactory.getLog(FlightGoBookAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        return new ThinkingStep(ResManager.loadKDString("航班去程预订中...", "er_ai_text_19",
                "fi-er-business", new Object[0]),
                ResManager.loadKDString("航班预订", "er_ai_text_20",
                        "fi-er-business", new Object[0]),
                ResManager.loadKDString("航班预订", "er_ai_text_20",
                        "fi-er-business", new Object[0])
        );
    }

    /**
     * Returns the id of the first gai_process row whose number is er_process_flight_booking. When
     * no row is found, a fixed id is returned instead.
     */
    @Override
    protected Long getSKillId() {
        // 根据编码查询流程id
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process",
                "id", new QFilter[]{new QFilter("number", "=", "er_process_flight_booking")});
        if (query != null&&!query.isEmpty()){
            return query.get(0).getLong("id");
        }
        return 2235539405983258624L;
    }

    /**
     * 触发智能体计算
     */
    @Override
    protected Map<String, Object> invokeAgentService(Map<String, Object> params) {
        // Creates the map when it is absent so the cast and lookups below work. A subclass may
        // already have placed one holding agentNumber.
        if (params.get("invokeGaiParams") == null) {
            Map<String, Object> invokeGaiParams = new HashMap<>();
            params.put("invokeGaiParams", invokeGaiParams);
        }
        AgentNumberEnum agentNumber = AgentNumberEnum.FLIGHTGO;
        // 去程
        Map<String, Object> invokeGaiParams = (Map<String, Object>) params.get("invokeGaiParams");
        // Only the return booking number switches to FLIGHTBACK; any other or absent value stays
        // outbound. The agentNumber key is then rewritten with the chosen enum's book number.
        if (AgentNumberEnum.FLIGHTBACK.getBook().equals(invokeGaiParams.get("agentNumber"))) {
            agentNumber = AgentNumberEnum.FLIGHTBACK;
        }
        invokeGaiParams.put("agentNumber", agentNumber.getBook());
        // params must hold the plan record under "scheme", with billid and entryentity. A missing
        // scheme throws NullPointerException. billid is sent as a string.
        DynamicObject scheme = (DynamicObject) params.get("scheme");
        invokeGaiParams.put("billId", String.valueOf(scheme.getLong("billid")));
        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        // Takes the first entry whose agentnumber equals the chosen search number and whose
        // agentvalue_tag is non-blank and parses. An entry that fails is logged and skipped, so a
        // later matching entry can still be used. If none succeeds, flightInfo is left unset.
        for (DynamicObject entry : entryentity) {
            if (agentNumber.getSearch().equals(entry.getString("agentnumber"))) {
                if (StringUtils.isNotBlank(entry.getString("agentvalue_tag"))) {
                    String agentvalue = entry.getString("agentvalue_tag");
                    try {
                        JSONObject jsonObject = JSON.parseObject(agentvalue);
                        JSONObject extra_info = jsonObject.getJSONObject("extra_info");
                        // Copies the keys of extra_info onto the top level, overwriting keys with
                        // the same name. For example, {"a":1,"extra_info":{"b":2}} becomes
                        // {"a":1,"extra_info":{"b":2},"b":2}. A missing extra_info ends up in the
                        // catch, and the entry is skipped.
                        jsonObject.putAll(extra_info);
                        invokeGaiParams.put("flightInfo", jsonObject.toJSONString());
                    } catch (Exception e) {
                        logger.info("FlightBookAgent invokeAgentService error", e);
                        continue;
                    }
                    break;
                }
            }
        }
        params.put("invokeGaiParams", invokeGaiParams);
        return super.invokeAgentService(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> params, Map<String, Object> result) {
        // Only the string errCode "0" counts as success. A blank flightInfo, text that cleaning
        // leaves blank, or text that fails to parse returns null, and the last two cases are
        // logged.
        if (result != null && "0".equals(result.get("errCode"))) {
            Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data", new HashMap<>());
            String flightStr = (String) data.getOrDefault("flightInfo", "");
            if (StringUtils.isNotBlank(flightStr)) {
                flightStr = ErAIUtils.cleanPromptOutput(flightStr);
                if (StringUtils.isBlank(flightStr)) {
                    logger.info("航班下单失败，flightInfo为空");
                    return null;
                }
                try {
                    return JSON.parseObject(flightStr);
                } catch (Exception e) {
                    logger.info("解析航班信息失败：", e);
                    return null;
                }
            }
        }
        return null;
    }
}
