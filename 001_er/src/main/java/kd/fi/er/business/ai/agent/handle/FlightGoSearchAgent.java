/*
 * Builds the flight search step of a trip-planning agent. The step searches outbound flights
 * unless a return-flight agent number is already set. execute checks that there is either
 * intention text or a bill id. invokeAgentService fills the invokeGaiParams map with the agent
 * number, the bill id, the intention and the route from the matching scheme entry.
 * formatAgentValue turns the skill's flightInfo reply into a display card. The billId field is set
 * only in execute and read in invokeAgentService, and any parse error while building the card is
 * logged and yields null rather than a partial card.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.agent.AbstractAgentService;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

public class FlightGoSearchAgent extends AbstractAgentService {
    private static final Log logger = LogFactory.getLog(FlightGoSearchAgent.class);
    /**
     * Bill primary key taken from the bill param. execute sets it only when intention is blank,
     * and invokeAgentService sends it as a string when it is non-null. As an instance field it
     * keeps its value across calls on the same object.
     */
    protected Long billId;
    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        logger.info("FlightGoSearchAgent execute this{}",getClass());
        // Sets userInput to "time" on every run, replacing any value the caller passed, before the
        // base execute sees the params.
        params.put("userInput", "time");
        // With no intention text the bill is the only context, so a missing or zero bill key ends
        // the run here with an empty map and the base flow is not called.
        if(params.get("intention") == null || StringUtils.isBlank((String) params.get("intention"))){
            billId = ErCommonUtils.getPk(params.get("bill"));
            if(billId == null || billId == 0){
                logger.info("PlaneSearchAgent excute billId is null");
                return Collections.emptyMap();
            }
        }
        return super.execute(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        return new ThinkingStep(ResManager.loadKDString("筛选合适的去程机票信息...","er_ai_text_06","fi-er-business"),ResManager.loadKDString("去程机票预订","er_ai_text_07","fi-er-business"),
                ResManager.loadKDString("筛选机票","er_ai_text_08","fi-er-business"));
    }

    @Override
    protected Long getSKillId() {
        // Looks up the gai_process record numbered er_process_flight_search and takes the first id
        // found; the literal below is returned only when no such record exists.
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFilter[]{new QFilter("number", "=", "er_process_flight_search")});
        if(query != null && !query.isEmpty()){
            return query.get(0).getLong("id");
        }
        return 2184046114418840576L;
    }

    @Override
    protected Map<String, Object> invokeAgentService(Map<String, Object> params) {
        // Reuses a map already stored under invokeGaiParams so that keys set earlier, such as a
        // return-flight agent number, survive; otherwise starts an empty one.
        if (params.get("invokeGaiParams") == null) {
            Map<String, Object> invokeGaiParams = new HashMap<>();
            params.put("invokeGaiParams", invokeGaiParams);
        }
        String agentNumber = AgentNumberEnum.FLIGHTGO.getSearch();
        Map<String, Object> invokeGaiParams = (Map<String, Object>) params.get("invokeGaiParams");
        // The outbound search number is the default. It switches to the return-flight search
        // number only when that value is already in the map, and this choice also decides which
        // scheme entry is read below.
        if(AgentNumberEnum.FLIGHTBACK.getSearch().equals(invokeGaiParams.get("agentNumber"))){
            agentNumber = AgentNumberEnum.FLIGHTBACK.getSearch();
        }
        invokeGaiParams.put("agentNumber", agentNumber);
        if(billId != null){
            invokeGaiParams.put("billId", billId.toString());
        }
        invokeGaiParams.put("intention", params.get("intention"));

        // The scheme must be present. The first entry whose agentnumber matches and whose
        // agentvalue_tag parses supplies date, fromcity and tocity, renamed to date, from and to
        // in a JSON string.
        DynamicObject scheme = (DynamicObject) params.get("scheme");
        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry:entryentity
        ) {
            if(agentNumber.equals(entry.getString("agentnumber")) && StringUtils.isNotBlank(entry.getString("agentvalue_tag"))){
                String agentvalue = entry.getString("agentvalue_tag");
                try {
                    JSONObject jsonObject = JSON.parseObject(agentvalue);
                    String date = jsonObject.getString("date");
                    String fromcity = jsonObject.getString("fromcity");
                    String tocity = jsonObject.getString("tocity");
                    JSONObject flightInfo = new JSONObject();
                    flightInfo.put("date", date);
                    flightInfo.put("from", fromcity);
                    flightInfo.put("to", tocity);
                    invokeGaiParams.put("flightInfo", flightInfo.toJSONString());
                }catch (Exception e){
                    logger.info("flightGoSearchAgent invokeAgentService error", e);
                    continue;
                }
                break;
            }
        }
        // With an intention but no matching flight entry, the skill is not called and null is
        // returned. With a blank intention the call goes ahead on the bill id alone.
        if(invokeGaiParams.get("flightInfo") == null && StringUtils.isNotBlank((String) params.get("intention"))){
            logger.info("flightGoSearchAgent invokeAgentService flightInfo is null,intention:{}", params.get("intention"));
            return null;
        }
        return super.invokeAgentService(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> params, Map<String, Object> result) {
        // Only an errCode equal to the string "0" counts as success; any other result, or a blank
        // flightInfo, gives null.
        if(result != null && "0".equals(result.get("errCode"))){
            Map<String, Object> data = (Map<String, Object>)result.getOrDefault("data", new HashMap<>());
            String flightStr = (String)data.getOrDefault("flightInfo", "");
            if(StringUtils.isNotBlank(flightStr)){
                // The raw reply goes through cleanPromptOutput before parsing, and a blank outcome
                // is logged and treated as no recommendation.
                flightStr = ErAIUtils.cleanPromptOutput(flightStr);
                if(StringUtils.isBlank(flightStr)){
                    logger.info("航班智能体推荐方案保存记录失败，flightInfo为空");
                    return null;
                }
                try {
                    JSONObject flight = new JSONObject();
                    JSONObject flightInfo = JSON.parseObject(flightStr);
                    flight.put("begin", covertAirLineInfo("departure_datetime", "departure_airport_name","departure_terminal", flightInfo));
                    flight.put("end", covertAirLineInfo("arrival_datetime", "arrival_airport_name","arrival_terminal", flightInfo));
                    flight.put("arrivalLocation",flightInfo.getString("arrival_airport_name"));
                    // Converts the duration in minutes to hours and minutes, so 135 gives 2h15m. A
                    // missing value fails on unboxing, and the catch returns null.
                    Integer flightDurationMinutes = flightInfo.getInteger("flight_duration_minutes");
                    int hours = flightDurationMinutes / 60;
                    int minutes = flightDurationMinutes % 60;
                    flight.put("takeTime", hours + "h" + minutes + "m");
                    flight.put("company", flightInfo.getString("airline_simple_name"));
                    // Equipment type and cabin name are added only when non-blank, so the list
                    // holds zero, one or two labels in that order.
                    List<String> types = new ArrayList<>(8);
                    if(StringUtils.isNotBlank(flightInfo.getString("air_equip_type"))){
                        types.add(flightInfo.getString("air_equip_type"));
                    }
                    if(StringUtils.isNotBlank(flightInfo.getString("cabin_name"))){
                        types.add(flightInfo.getString("cabin_name"));
                    }
                    flight.put("type", types);
                    flight.put("number", flightInfo.getString("flight_number"));
                    flight.put("price", flightInfo.getString("total_amount"));
                  String departureTime = flightInfo.getString("departure_datetime");
                    // Reformats the departure time string from the yyyy-MM-dd HH:mm pattern to
                    // yyyy-MM-dd for the card's date.
                    flight.put("date", TripCommonUtil.dateStr2DateStr(departureTime, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"));
                    flight.put("fromcity", flightInfo.getString("departure_city_name"));
                    flight.put("tocity", flightInfo.getString("arrival_city_name"));
                    // 读取币种
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                            new QFilter[]{new QFilter("id", "=", 1L)});
                    // The currency sign comes from the cached bd_currency row with id 1. If that
                    // row or its sign is absent, the price gets no prefix.
                    String sign = "";
                    if (null != currency && null != currency.get("sign")) {
                        sign = currency.getString("sign");
                    }
                    // Replaces the raw total_amount put earlier with the sign plus total_amount
                    // rounded half-up to two places, so 899.455 becomes 899.46 before
                    // formatDecimal.
                    flight.put("price", sign + TripBoardsUtil.formatDecimal(flightInfo.getBigDecimal("total_amount").setScale(2,
                            RoundingMode.HALF_UP)));
                    flight.put("icon", flightInfo.getString("icon"));
                    JSONObject extra_info = new JSONObject();
                    extra_info.put("booking_sign", flightInfo.getString("booking_sign"));
                    // total_fee is es_service_fee plus total_amount. If either is absent the call
                    // throws, and the catch turns the whole card into null.
                    extra_info.put("total_fee", flightInfo.getBigDecimal("es_service_fee").add(flightInfo.getBigDecimal("total_amount")));
                    flight.put("extra_info", extra_info);
                    return flight;
                } catch (Exception e) {
                    logger.info("解析飞机信息失败：", e);
                    return null;
                }


            }
        }
        return null;
    }

    /**
     * 从航班信息中提取时分和机场航站楼
     */
    private JSONObject covertAirLineInfo(String timeField, String airportField,String terminalField, JSONObject flightInfo) {
        JSONObject result = new JSONObject();
        //时间转换   时分
        Pattern pattern = Pattern.compile("\\d{2}:\\d{2}");
        String departureTime = flightInfo.getString(timeField);
        // Keeps the first run of two digits, a colon and two digits, so a value ending in 08:30
        // yields 08:30. No match yields an empty time, while a null field throws and is caught in
        // formatAgentValue.
        Matcher matcher = pattern.matcher(departureTime);
        if (matcher.find()) {
            result.put("time", matcher.group());
        } else {
            result.put("time", "");
        }
        // Joins the airport name and terminal with no separator, so X and T2 give XT2; a null
        // terminal adds nothing.
        result.put("airport", flightInfo.getString(airportField) + StringUtils.defaultString(flightInfo.getString(terminalField)));
        return result;
    }
}
