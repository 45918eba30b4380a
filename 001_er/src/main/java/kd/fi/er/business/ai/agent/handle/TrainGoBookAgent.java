/*
 * Prepares and interprets a train booking call to a generative AI process for an outbound trip, or
 * for a return trip when the caller asks for one. invokeAgentService fills the invokeGaiParams map
 * inside params with the agent code, the bill id and the train found earlier by the search agent
 * for the same direction, read from the scheme's entry rows. It then hands off to the base class.
 * formatAgentValue turns the service's reply into card JSON: either just a url, or the stations,
 * times, duration, seat details, date and priced fare. getSKillId resolves the process id by its
 * number.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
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
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

public class TrainGoBookAgent extends AbstractAgentService {
    private static final Log logger = LogFactory.getLog(TrainGoBookAgent.class);


    @Override
    public Map<String, Object> execute(Map<String, Object> params){

        return super.execute(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        // Each argument is a localized text looked up by resource key and module; the second and
        // third use the same key.
        return new ThinkingStep(
                ResManager.loadKDString("火车去程预订中...", "er_ai_text_16", "fi-er-business"),
                ResManager.loadKDString("火车预订", "er_ai_text_17", "fi-er-business"),
                ResManager.loadKDString("火车预订", "er_ai_text_17", "fi-er-business"));
    }


    @Override
    protected Long getSKillId() {
        // The process is looked up by its fixed number; when no row exists, the constant below is
        // returned, so this method never returns null.
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFilter[]{new QFilter("number", "=", "er_process_train_booking")});
        if(query != null && !query.isEmpty()){
            return query.get(0).getLong("id");
        }
        return 2228981103581172736L;
    }

    @Override
    protected Map<String, Object> invokeAgentService(Map<String, Object> params) {
        // Creating the map first keeps any entries the caller already seeded, such as agentNumber,
        // which the check below reads; the same map object is then changed in place.
        if (params.get("invokeGaiParams") == null) {
            Map<String, Object> invokeGaiParams = new HashMap<>();
            params.put("invokeGaiParams", invokeGaiParams);
        }
        AgentNumberEnum agentNumber = AgentNumberEnum.TRAINGO;
        Map<String, Object> invokeGaiParams = (Map<String, Object>) params.get("invokeGaiParams");


        // The return direction is chosen only when the caller already put TRAINBACK's book code
        // under agentNumber; any other value, including null, keeps the outbound code. The chosen
        // book code then overwrites that entry.
        if(AgentNumberEnum.TRAINBACK.getBook().equals(invokeGaiParams.get("agentNumber"))){ // 如果传了返程订票的智能体，则使用返程的智能体编码
            agentNumber = AgentNumberEnum.TRAINBACK;
        }
        invokeGaiParams.put("agentNumber", agentNumber.getBook());

        DynamicObject scheme = (DynamicObject)params.get("scheme");
        // A scheme must be present in params; billid is stored as text, so a long 42 becomes "42".
        invokeGaiParams.put("billId", String.valueOf(scheme.getLong("billid")));

        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        // Matches rows on the search code of the same direction, not the book code, and takes the
        // first non-blank agentvalue_tag verbatim as trainInfo. Later rows are ignored, and if no
        // row matches, trainInfo stays unset or keeps any value the caller supplied.
        for (DynamicObject entry : entryentity) {
            if (!agentNumber.getSearch().equals(entry.getString("agentnumber"))) {
                continue;
            }
            if (!StringUtils.isNotBlank(entry.getString("agentvalue_tag"))) {
                continue;
            }
            String agentvalue = entry.getString("agentvalue_tag");
            try {
                invokeGaiParams.put("trainInfo", agentvalue);
            } catch (Exception e) {
                logger.info("TrainBookAgent invokeAgentService error", e);
                continue;
            }
            break;
        }
        params.put("invokeGaiParams", invokeGaiParams);


        return super.invokeAgentService(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> params, Map<String, Object> result) {
        // Only a reply whose errCode is the string "0" is parsed; a null result, any other code or
        // an empty trainInfo yields null.
        if (result != null && "0".equals(result.get("errCode"))) {
            Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data", new HashMap<>());
            String trainStr = (String) data.getOrDefault("trainInfo", "");
            if(StringUtils.isNotBlank(trainStr)){
                // cleanPromptOutput can reduce the text to blank, which is treated as no
                // recommendation.
                trainStr = ErAIUtils.cleanPromptOutput(trainStr);
                if(StringUtils.isBlank(trainStr)) {
                    logger.info("火车智能体推荐方案保存记录失败，trainInfo为空");
                    return null;
                }
                try {
                    JSONObject train = new JSONObject();
                    JSONObject begin = new JSONObject();
                    JSONObject end = new JSONObject();
                    JSONObject trainInfo = JSON.parseObject(trainStr);
                    // A non-empty url short-circuits, so the card then holds only that url and
                    // none of the train fields below.
                    if(null != trainInfo.getString("url") && !trainInfo.getString("url").isEmpty()){
                        train.put("url", trainInfo.getString("url"));
                        return train;
                    }


                    begin.put("time",trainInfo.getString("FromTime"));
                    begin.put("station",trainInfo.getString("FromStation"));
                    train.put("begin",begin);
                    end.put("time",trainInfo.getString("ToTime"));
                    end.put("station",trainInfo.getString("ToStation"));
                    train.put("end",end);
                    train.put("arrivalLocation",trainInfo.getString("ToStation"));

                    Date fromTimeFull = TripCommonUtil.strToDate(trainInfo.getString("FromTimeFull"), "yyyy-MM-dd HH:mm");
                    Date ToTimeFull = TripCommonUtil.strToDate(trainInfo.getString("ToTimeFull"), "yyyy-MM-dd HH:mm");

                    // The duration is ToTimeFull minus FromTimeFull in milliseconds, split into
                    // whole hours and leftover whole minutes. For example, 9,000,000 ms gives 2
                    // hours with 1,800,000 ms left, which is 30 minutes, so the result is "2h30m";
                    // seconds are dropped.
                    Long usertime = ToTimeFull.getTime() - fromTimeFull.getTime();
                    long hours = TimeUnit.MILLISECONDS.toHours(usertime);
                    long remainingMillis = usertime - TimeUnit.HOURS.toMillis(hours);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
                    train.put("takeTime",hours+"h"+minutes+"m");

                    // Seat name, train number and seat number are added in that order, and blank
                    // ones are skipped, so the list holds zero to three items.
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
                    String fromTime = TripCommonUtil.dateStr2DateStr(trainInfo.getString("FromTimeFull"), "yyyy-MM-dd HH:mm", "yyyy-MM-dd");
                    train.put("date",fromTime);
                    train.put("type",type);


                    // The fare prefix is the sign of the bd_currency record with id 1; if that
                    // record or its sign is absent, the price has no prefix.
                    DynamicObject currency  = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("id", "=", 1L)});
                    String sign = "";
                    if(null != currency && null !=currency.get("sign")){
                        sign = currency.getString("sign") ;
                    }
                    // SeatPrice is rounded half-up to two decimals before formatting, so 12.345
                    // becomes 12.35. A missing SeatPrice gives null from getBigDecimal, which
                    // makes setScale throw, and the catch below returns null.
                    train.put("price", sign + TripBoardsUtil.formatDecimal(trainInfo.getBigDecimal("SeatPrice").setScale(2, RoundingMode.HALF_UP)));
                    train.put("icon",trainInfo.getString("icon"));
                    return train;
                } catch (Exception e) {
                    logger.info("解析火车信息失败：", e);
                    return null;
                }
            }
        }
        return null;
    }
}
