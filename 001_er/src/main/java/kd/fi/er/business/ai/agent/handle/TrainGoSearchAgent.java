/*
 * Runs the train search agent that picks a suitable outbound train, or a return train when the
 * caller asks for one, and shapes its answer into a card. execute decides the mode. With a
 * non-blank intention the request counts as user input; otherwise it is time-driven and needs a
 * bill id, which is kept in the billId field for invokeAgentService to read. invokeAgentService
 * fills the invokeGaiParams map with the agent code, the bill id, the intention and, from the
 * scheme's entry rows, the train this agent produced before, then defers to the base class.
 * formatAgentValue converts the reply into stations, times, duration, seat details, date and fare.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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

public class TrainGoSearchAgent extends AbstractAgentService {

    private static final Log logger = LogFactory.getLog(TrainGoSearchAgent.class);


    /**
     * Set only on the time-driven path of execute and read by invokeAgentService; as an instance
     * field it carries state between those calls on the same agent object.
     */
    protected Long billId;


    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        logger.info("TrainGoSearchAgent execute this{}", this.getClass());
        // A non-blank intention marks the request as user input and skips the bill check. In
        // "time" mode the bill's key must resolve to a non-null, non-zero id; otherwise an empty
        // map is returned and the base execute never runs.
        if (params.get("intention") != null && !StringUtils.isBlank((String)params.get("intention"))) {
            params.put("userInput", "user");
        } else {
            params.put("userInput", "time");
            billId = ErCommonUtils.getPk(params.get("bill"));
            if (billId == null || billId == 0) {
                logger.info("TrainSearchAgent excute billId is null");
                return Collections.emptyMap();
            }
        }

        return super.execute(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        // Three localized texts are looked up by resource key for the progress card.
        return new ThinkingStep(
                ResManager.loadKDString("筛选合适的去程火车信息...", "er_ai_text_04", "fi-er-business"),
                ResManager.loadKDString("去程火车预订", "er_ai_text_05", "fi-er-business"),
                ResManager.loadKDString("筛选火车", "er_ai_text_03", "fi-er-business"));
    }

    @Override
    protected Long getSKillId() {
        // The process is looked up by its fixed number, and the constant below is returned when no
        // row matches.
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFilter[]{new QFilter("number", "=", "er_process_train_search")});
        if(query != null && !query.isEmpty()){
            return query.get(0).getLong("id");
        }
        return 2203037096837739520L;
    }

    @Override
    protected Map<String, Object> invokeAgentService(Map<String, Object> params) {
        // Creating the map only when absent keeps caller-seeded values such as agentNumber; the
        // map is then updated in place.
        if (params.get("invokeGaiParams") == null) {
            Map<String, Object> invokeGaiParams = new HashMap<>();
            params.put("invokeGaiParams", invokeGaiParams);
        }
        String agentNumber =  AgentNumberEnum.TRAINGO.getSearch();
        Map<String, Object> invokeGaiParams = (Map<String, Object>) params.get("invokeGaiParams");

        // Switches to the return search code only when the caller passed exactly TRAINBACK's
        // search code; anything else stays outbound.
        if(AgentNumberEnum.TRAINBACK.getSearch().equals(invokeGaiParams.get("agentNumber"))){ // 如果传了返程筛选的智能体，则使用返程的智能体编码
            agentNumber = AgentNumberEnum.TRAINBACK.getSearch();
        }

        invokeGaiParams.put("agentNumber", agentNumber);

        // The bill id is sent as text only when the field is non-null.
        if(billId != null){
            invokeGaiParams.put("billId", billId.toString());
        }


        // The intention is copied even when null, so the key is always present in the map.
        invokeGaiParams.put("intention", params.get("intention"));

        DynamicObject scheme = (DynamicObject) params.get("scheme");

        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        // Unlike the booking agent, rows are matched on this agent's own search code. The first
        // row whose agentvalue_tag parses as JSON supplies type, begin, end and takeTime, the same
        // keys formatAgentValue writes. A row that fails to parse is logged and skipped in favour
        // of the next one.
        for (DynamicObject entry : entryentity) {
            if (!agentNumber.equals(entry.getString("agentnumber"))) {
                continue;
            }
            if (!StringUtils.isNotBlank(entry.getString("agentvalue_tag"))) {
                continue;
            }
            String agentvalue = entry.getString("agentvalue_tag");
            try {
                JSONObject jsonObject = JSON.parseObject(agentvalue);
                JSONObject trainInfo = new JSONObject();
                trainInfo.put("type", jsonObject.get("type"));
                trainInfo.put("begin", jsonObject.get("begin"));
                trainInfo.put("end", jsonObject.get("end"));
                trainInfo.put("takeTime", jsonObject.get("takeTime"));
                invokeGaiParams.put("trainInfo", trainInfo);
            } catch (Exception e) {
                logger.info("trainGoSearchAgent invokeAgentService error", e);
                continue;
            }
            break;
        }
        // A request with a non-blank intention is passed on only when a previous train was found;
        // otherwise null is returned and the base service is not invoked. In time mode the call
        // proceeds without one.
        if(invokeGaiParams.get("trainInfo") == null && StringUtils.isNotBlank((String) params.get("intention"))){
            logger.info("trainGoSearchAgent invokeAgentService trainInfo is null,intention:{}",params.get("intention"));
            return null;
        }
        return super.invokeAgentService(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> params, Map<String, Object> result) {
        // The reply is used only when errCode equals the string "0" and data carries a non-blank
        // trainInfo; otherwise null.
        if (result != null && "0".equals(result.get("errCode"))) {
            Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data", new HashMap<>());
            String trainStr = (String) data.getOrDefault("trainInfo", "");
            if(StringUtils.isNotBlank(trainStr)){
                // If cleaning leaves nothing, this is logged and null is returned instead of an
                // empty card.
                trainStr = ErAIUtils.cleanPromptOutput(trainStr);
                if(StringUtils.isBlank(trainStr)) {
                    logger.info("火车智能体推荐方案保存记录失败，trainInfo为空");
                    return null;
                }
                try {
                    JSONObject train = new JSONObject();
                    JSONObject begin = new JSONObject();
                    JSONObject end = new JSONObject();
                    // Unlike the booking agent there is no url shortcut, so the reply must carry
                    // the full set of train fields.
                    JSONObject trainInfo = JSON.parseObject(trainStr);

                    begin.put("time",trainInfo.getString("FromTime"));
                    begin.put("station",trainInfo.getString("FromStation"));
                    train.put("begin",begin);
                    end.put("time",trainInfo.getString("ToTime"));
                    end.put("station",trainInfo.getString("ToStation"));
                    train.put("end",end);
                    train.put("arrivalLocation",trainInfo.getString("ToStation"));

                    Date fromTimeFull = TripCommonUtil.strToDate(trainInfo.getString("FromTimeFull"), "yyyy-MM-dd HH:mm");
                    Date ToTimeFull = TripCommonUtil.strToDate(trainInfo.getString("ToTimeFull"), "yyyy-MM-dd HH:mm");

                    // Whole hours come first, then whole minutes of the remainder. For example,
                    // 7,500,000 ms is 2 hours with 300,000 ms left, which is 5 minutes, so the
                    // result is "2h5m"; minutes are not zero-padded.
                    Long usertime = ToTimeFull.getTime() - fromTimeFull.getTime();
                    long hours = TimeUnit.MILLISECONDS.toHours(usertime);
                    long remainingMillis = usertime - TimeUnit.HOURS.toMillis(hours);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
                    train.put("takeTime",hours+"h"+minutes+"m");

                    // The order is seat name, train number, then seat number; blank values are
                    // left out.
                    LinkedList<String> type = new LinkedList<>();
                    if(StringUtils.isNotBlank(trainInfo.getString("SeatName"))){
                        type.add(trainInfo.getString("SeatName"));
                    }
                    if(StringUtils.isNotBlank(trainInfo.getString("TrainNumber"))){
                        type.add(trainInfo.getString("TrainNumber"));
                    }
                    if(StringUtils.isNotBlank(trainInfo.getString("GoSeatNo"))){
                        type.add(trainInfo.getString("GoSeatNo"));
                    }
                    // The date keeps only the yyyy-MM-dd part of the departure time.
                    String fromTime = TripCommonUtil.dateStr2DateStr(trainInfo.getString("FromTimeFull"), "yyyy-MM-dd HH:mm", "yyyy-MM-dd");
                    train.put("date",fromTime);
                    train.put("type",type);


                    // The fare sign comes from the bd_currency record with id 1, and is empty when
                    // that record or its sign is missing.
                    DynamicObject currency  = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("id", "=", 1L)});
                    String sign = "";
                    if(null != currency && null !=currency.get("sign")){
                        sign = currency.getString("sign") ;
                    }
                    // The price is rounded half-up to two places, so 99.995 becomes 100.00. A
                    // missing SeatPrice is null, so setScale throws and the method returns null
                    // through the catch.
                    train.put("price", sign + TripBoardsUtil.formatDecimal(trainInfo.getBigDecimal("SeatPrice").setScale(2, RoundingMode.HALF_UP)));
                    train.put("icon",trainInfo.getString("icon"));
                    return train;
                } catch (Exception e) {
                    logger.info("解析火车信息失败：",e);
                    return null;
                }
            }
        }
        return null;
    }
}
