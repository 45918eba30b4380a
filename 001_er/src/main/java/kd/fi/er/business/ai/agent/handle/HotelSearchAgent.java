/*
 * Runs the hotel search skill and turns its reply into a hotel card. execute keeps a bill id when
 * no intention text is given. invokeAgentService sends either that bill id, or the scheme's bill
 * id together with stay dates from the scheme. formatAgentValue combines the last usable detail
 * and list records into a card with the stay range, nights, room labels, average nightly price and
 * the booking ids under extra_info. The billId field links execute and invokeAgentService on the
 * same instance, and any parse or calculation failure while building the card is logged and yields
 * null.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

public class HotelSearchAgent extends AbstractAgentService {
    private static final Log logger = LogFactory.getLog(HotelSearchAgent.class);
    /**
     * Set in execute only when intention is blank. When it is non-null, invokeAgentService sends
     * it and skips the scheme entirely.
     */
    private Long billId;
    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        // Without intention text, a missing or zero bill key stops the run with an empty map
        // before the base flow.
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
        return new ThinkingStep(ResManager.loadKDString("筛选合适的酒店信息...","er_ai_text_11","fi-er-business"),ResManager.loadKDString("酒店预订","er_ai_text_12","fi-er-business"),
                ResManager.loadKDString("筛选酒店","er_ai_text_13","fi-er-business"));
    }

    @Override
    protected Long getSKillId() {
        // Resolves the er_process_hotel_search process id; the literal is returned only when the
        // lookup finds nothing.
        DynamicObjectCollection query = QueryServiceHelper.query("gai_process", "id", new QFilter[]{new QFilter("number", "=", "er_process_hotel_search")});
        if(query != null && !query.isEmpty()){
            return query.get(0).getLong("id");
        }
        return 2186465587021048832L;
    }

    @Override
    protected Map<String, Object> invokeAgentService(Map<String, Object> params) {
        // A fresh map replaces any existing invokeGaiParams, and it always carries the hotel
        // search agent number and the intention.
        Map<String, Object> invokeGaiParams = new HashMap<>();
        invokeGaiParams.put("agentNumber", AgentNumberEnum.HOTEL.getSearch());
        // With no bill id from execute, the scheme must be present. Its billid is sent, and the
        // first matching entry whose tag parses provides checkin_date and checkout_date as a
        // hotelInfo JSON string.
        if(billId == null){
            DynamicObject scheme = (DynamicObject) params.get("scheme");
            invokeGaiParams.put("billId", String.valueOf(scheme.getLong("billid")));
            DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry:entryentity
            ) {
                if(AgentNumberEnum.HOTEL.getSearch().equals(entry.getString("agentnumber")) && StringUtils.isNotBlank(entry.getString("agentvalue_tag"))){
                    String agentvalue = entry.getString("agentvalue_tag");
                    try {
                        JSONObject jsonObject = JSON.parseObject(agentvalue);
                        String checkin_date = jsonObject.getString("checkin_date");
                        String checkout_date = jsonObject.getString("checkout_date");
                        JSONObject hotelInfo = new JSONObject();
                        hotelInfo.put("checkin_date", checkin_date);
                        hotelInfo.put("checkout_date", checkout_date);
                        invokeGaiParams.put("hotelInfo", hotelInfo.toJSONString());
                        // The break sits inside the try, so a parse failure is logged and the loop
                        // moves on to the next matching entry.
                        break;
                    }catch (Exception e){
                        logger.info("flightGoSearchAgent invokeAgentService error", e);
                    }
                }
            }
        }else {
            // On this path the scheme is never read, so no hotelInfo is sent.
            invokeGaiParams.put("billId", billId.toString());
        }
        invokeGaiParams.put("intention", params.get("intention"));
        params.put("invokeGaiParams", invokeGaiParams);
        return super.invokeAgentService(params);
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> params, Map<String, Object> result) {
        if(result != null && "0".equals(result.get("errCode"))){
            Map<String, Object> data = (Map<String, Object>)result.getOrDefault("data", new HashMap<>());
            String detailStr = (String) data.getOrDefault("detailInfo", "");
            String listStr = (String) data.getOrDefault("listInfo", "");
            // detailInfo and listInfo must both be non-blank strings holding JSON arrays;
            // otherwise no card is made.
            if(StringUtils.isBlank(detailStr) || StringUtils.isBlank(listStr)){
                return null;
            }else {
                try {
                    JSONObject hotel = new JSONObject();
                    JSONArray detailArray = JSON.parseArray(detailStr);
                    String detailInfoStr = "";
                    // The loop keeps overwriting, so the last non-blank element wins: [A, "", B]
                    // gives B. The same rule picks the list record below.
                    for(int i = 0; i < detailArray.size(); i++){
                        if(detailArray.get(i) != null && StringUtils.isNotBlank(detailArray.get(i).toString())){
                            detailInfoStr = detailArray.get(i).toString();
                        }
                    }
                    JSONArray listArray = JSON.parseArray(listStr);
                    String listInfoStr = "";
                    for(int i = 0; i < listArray.size(); i++){
                        if(listArray.get(i) != null && StringUtils.isNotBlank(listArray.get(i).toString())){
                            listInfoStr = listArray.get(i).toString();
                        }
                    }
                    // Arrays with no non-blank element leave empty strings, and the method ends
                    // with null.
                    if(StringUtils.isBlank(detailInfoStr) || StringUtils.isBlank(listInfoStr)){
                        return null;
                    }
                    JSONObject detailInfo = JSON.parseObject(detailInfoStr);
                    JSONObject listInfo = JSON.parseObject(listInfoStr);


                    JSONArray dailyRates = detailInfo.getJSONArray("daily_rates");
                    String rate_plan_token = detailInfo.getString("rate_plan_token");
                    // Dates go into a set, so a repeated date counts once in the night range,
                    // while every rate, repeats included, counts in the price average.
                    Set<String> dataSet = dailyRates.stream().map(v -> ((JSONObject)v).getString("date")).collect(Collectors.toSet());
                    List<BigDecimal> customer_price = dailyRates.stream().map(v -> ((JSONObject)v).getBigDecimal("customer_price")).collect(Collectors.toList());
                    //平均值
                    BigDecimal sum = customer_price.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Averages customer_price over all daily rates, rounded half-up to two places,
                    // so 300 and 401 give 350.50. An empty daily_rates list divides by zero, and
                    // the catch returns null.
                    BigDecimal average = sum.divide(new BigDecimal(customer_price.size()), 2, RoundingMode.HALF_UP);
                    // 定义日期格式化器
                    DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE;
                    List<LocalDate> dates = Lists.newArrayListWithExpectedSize(8);
                    // 解析字符串为LocalDate
                    for (String dateString : dataSet) {

                        dates.add(LocalDate.parse(dateString, formatter));
                    }
                    // 获取最小日期
                    LocalDate minDate = Collections.min(dates);
                    // 获取最大日期
                    LocalDate maxDate = Collections.max(dates);
                    // 结束日期为最大日期的后一天
                    LocalDate endDate = maxDate.plusDays(1);
                    // 计算间隔的晚数
                    long days = ChronoUnit.DAYS.between(minDate, endDate);
                    // Nights run from the earliest date to the day after the latest, so two
                    // consecutive rate dates give days = 2. beginTime and endTime show the month
                    // and day joined by a dash, without zero padding.
                    hotel.put("beginTime", minDate.getMonthValue() + "-" + minDate.getDayOfMonth());
                    hotel.put("endTime", endDate.getMonthValue() + "-" + endDate.getDayOfMonth());
                    hotel.put("address", listInfo.getString("hotel_name"));
                    hotel.put("icon", listInfo.getString("icon"));
                    // checkin_date and checkout_date use ISO yyyy-MM-dd, with checkout being the
                    // day after the last rate date.
                    hotel.put("checkin_date", minDate.format(formatter));
                    hotel.put("checkout_date", endDate.format(formatter));
                    String breakfast = ResManager.loadKDString("不含早餐","HotelSearchAgent_01","fi-er-business");
                    // Only a breakfast_count above zero switches the label to the
                    // breakfast-included text; null or zero keeps the default.
                    Integer breakfastCount = detailInfo.getInteger("breakfast_count");
                    if(breakfastCount != null && breakfastCount > 0){
                        breakfast = ResManager.loadKDString("含早餐","HotelSearchAgent_02","fi-er-business");
                    }
                    // A missing distance is left out of the card. The text is reworded so the
                    // distance refers to the destination, not the user.
                    String replace = StringUtils.defaultString(listInfo.getString("distance")).replace("您", "目的地");
                    String room_name = detailInfo.getString("room_name");
                    // Labels are the room name, the breakfast text and the one-room text in that
                    // order, plus the reworded distance when it is non-blank. A null room name is
                    // still added.
                    List<String> type = new ArrayList<>(8);
                    type.add(room_name);
                    type.add(breakfast);
                    type.add(ResManager.loadKDString("1间","HotelSearchAgent_03","fi-er-business"));
                    if(StringUtils.isNotBlank(replace)){
                        type.add(replace);
                    }
                    hotel.put("type", type);
                    // Fills the nights count into the localized template through %1s.
                    hotel.put("days", String.format(ResManager.loadKDString("共%1s晚","HotelSearchAgent_04","fi-er-business"), days));

                    // 读取币种
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                            new QFilter[]{new QFilter("id", "=", 1L)});
                    // The sign comes from the cached bd_currency row with id 1 and is empty when
                    // missing. The price shown is the per-night average, not the stay total.
                    String sign = "";
                    if (null != currency && null != currency.get("sign")) {
                        sign = currency.getString("sign");
                    }
                    hotel.put("price", sign + TripBoardsUtil.formatDecimal(average));

                    // Keeps the room, rate plan and hotel ids apart from the display fields. If
                    // this card is stored as a hotel search scheme entry, HotelBookAgent lifts
                    // them to the top level of its hotelInfo.
                    JSONObject extra_info = new JSONObject();
                    extra_info.put("room_id", detailInfo.getString("room_id"));
                    extra_info.put("rate_plan_token", rate_plan_token);
                    extra_info.put("hotel_id", listInfo.getString("hotel_id"));
                    hotel.put("extra_info", extra_info);
                    return hotel;
                } catch (Exception e) {
                    logger.info("HotelSearchAgent formatAgentValue error", e);
                    return null;
                }

            }

        }
        return null;
    }
}
