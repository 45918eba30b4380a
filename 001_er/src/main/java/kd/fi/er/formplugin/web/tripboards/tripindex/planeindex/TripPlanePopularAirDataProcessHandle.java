/*
 * Ranks airlines by the number of flight order tags in the filtered rows. Distinct order tag
 * strings are gathered from every row's "orderNumsAndAmount" array. Each tag with a ticket status
 * of USED, UNUSED or CHANGED and a non-empty airline field adds one to that airline's count and to
 * the overall total. The ten largest counts are returned with their share of that total.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 热门航空公司
 */
public class TripPlanePopularAirDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {

    public TripPlanePopularAirDataProcessHandle(Map<String, Object> paramMap){
        super(paramMap);
        // Both constructors clear the year-over-year flag inherited from the parent handler.
        setNeedYoY(Boolean.FALSE);
    }
    public TripPlanePopularAirDataProcessHandle(){
        setNeedYoY(Boolean.FALSE);
    }

    private void finalDataDeal(List<SummaryModel> filterData){
        AtomicInteger totalOrderNumCount = new AtomicInteger(0);
        //航空公司对应的订单数量
        Map<String, Integer> airAndOrderCountMap = new ConcurrentHashMap<>(16);
        List<String> ticketStatus = Arrays.asList("USED", "UNUSED", "CHANGED");
        // Identical summary strings are parsed once, and the final set removes tags that repeat
        // across rows.
        Set<String> summaryTag = filterData.parallelStream().map(SummaryModel::getOtherSummary).collect(Collectors.toSet());
        Set<String> allOrderSummaryTag = summaryTag.parallelStream()
                .map(JSON::parseObject)
                .filter(jsonObject -> jsonObject != null && jsonObject.containsKey("orderNumsAndAmount"))
                .flatMap(jsonObject -> jsonObject.getJSONArray("orderNumsAndAmount").stream())
                .map(String::valueOf)
                .collect(Collectors.toSet());
        // Counting runs in a parallel stream, so the map is concurrent and the total is atomic.
        allOrderSummaryTag.parallelStream().forEach(obj ->{
            String[] split = obj.split("\\$");
            // Tags that the helper rejects for index 11, where the airline name sits, are skipped.
            if (!TripBoardsUtil.isIndexValid(split, 11)) {
                return;
            }
            if(!ticketStatus.contains(split[5])){
                return;
            }
            String airName =split[11];
            if(StringUtils.isEmpty(airName)){
                return;
            }
            // Example: two qualifying tags naming the same airline leave that airline at 2 and
            // raise the total by 2.
            airAndOrderCountMap.merge(airName,1,Integer::sum);
            totalOrderNumCount.incrementAndGet();

        });

        // Keeps the ten highest counts in ranking order in a LinkedHashMap; ties have no defined
        // order because they come from a hash map.
        Map<String, Integer> topAirMap = airAndOrderCountMap.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(10).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,Integer::sum, LinkedHashMap::new));
        JSONArray returnArray = new JSONArray();
        int rank = 0;
        JSONArray top3Array = new JSONArray();
        for(Map.Entry<String, Integer> entry : topAirMap.entrySet()) {
            JSONObject airData = new JSONObject();
            String key = entry.getKey();
            Integer orderNums = entry.getValue();
            rank++;
            airData.put("rank",rank);
            airData.put("airline",key);
            airData.put("orders",orderNums);
            String rate = "0%";
            if(totalOrderNumCount.get()!=0){
                // The share is taken of all counted tags, including those of airlines outside the
                // top ten. So 3 of 8 gives 0.3750 × 100 = 37.50%.
                rate = new BigDecimal(orderNums).divide(new BigDecimal(totalOrderNumCount.get()), 4, RoundingMode.HALF_UP) .multiply(new BigDecimal(100)).setScale(2,RoundingMode.HALF_UP)+"%";
            }
            airData.put("percentage",rate);
            returnArray.add(airData);
        }
        JSONObject returnJson = new JSONObject();
        returnJson.put("top3",top3Array);
        returnJson.put("others",returnArray);
        setDataResult(returnJson);
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // Only filterData is used; allData and pageCache are ignored.
        finalDataDeal(filterData);
        return getDataResult();
    }
}
