/*
 * Ranks cities by hotel order count, using the same $-separated summary strings that the duplicate
 * order handler reads. A parallel stream over "filterSummaryTag" counts each "O" entry toward a
 * global total. Per normalized city name, it adds the order count and amount into a
 * ConcurrentHashMap. The ten cities with the most orders become ranked rows under "others", each
 * with its share and formatted amount.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.hotelindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 酒店热门城市排名
 */
public class TripHotelPopularCityRankDataProcessHandle extends
                                                        TripHotelExpenseOrgDataProcessHandle {

    public TripHotelPopularCityRankDataProcessHandle(final Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache pageCache) {

        final Set<String>                       allOrderSummaryTag = (Set<String>) dataMap.get("filterSummaryTag");

        // LongAdder and ConcurrentHashMap.merge take concurrent updates from the parallel stream,
        // and merge combines values for a key atomically.
        LongAdder totalOrderCount = new LongAdder();
        Map<String, Tuple<Long, BigDecimal>> cityNameMap =  new ConcurrentHashMap<>();
        // 按城市维度进行统计 城市下的订单量
        allOrderSummaryTag.parallelStream().forEach(obj -> {
            String[] split = obj.split("\\$");
            if (!TripBoardsUtil.isIndexValid(split, 6)){ return;}

            long orderNum = 0;
            // Only "O" entries add an order; other types carry 0 orders but still add their amount
            // to the city. The total is counted before the city check, so "O" entries with no city
            // still enlarge the denominator.
            if ("O".equals(split[4])){
                totalOrderCount.increment();
                orderNum = Long.sum(orderNum, 1);
            }

            String cityName = split[6];

            if(StringUtils.isEmpty(cityName)){
                return;
            }
            // A non-numeric amount throws out of this method. The chain loop in dealRestIndex then
            // caches an empty result for this handler.
            BigDecimal totalAmount = new BigDecimal(split[1]);
            cityName = TripCityUtil.judgeCityName(cityName);
            cityNameMap.merge(cityName, Tuple.create(orderNum,totalAmount),(existing, newEntry) -> {
                BigDecimal newAmount = existing.item2.add(newEntry.item2);
                return new Tuple<>(existing.item1 + newEntry.item1, newAmount);
            });
        });

        // Sorted by order count, highest first. Ties come out in no set order, and amounts play no
        // part in the ranking.
        List<Map.Entry<String, Tuple<Long,BigDecimal>>> top10 = cityNameMap.entrySet()
                .stream()
                .sorted((o1,o2) -> Long.compare(o2.getValue().item1,o1.getValue().item1))
                .limit(10)
                .collect(Collectors.toList());


        JSONArray returnArray = new JSONArray();
        int rank = 0;

        for (Map.Entry<String, Tuple<Long, BigDecimal>> entry : top10) {
            JSONObject cityData = new JSONObject();
            String key = entry.getKey();
            // Empty names are skipped after the limit is applied, so fewer than ten rows can
            // result. rank counts only the emitted rows.
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            Tuple<Long, BigDecimal> value = entry.getValue();
            rank++;
            cityData.put("rank", rank);
            cityData.put("cityName", key);
            cityData.put("orders", value.item1);
            String rate = "0%";
            if (totalOrderCount.sum() != 0){
                // For example, 3 of 7 orders: 3/7 rounds to 0.4286, times 100 is 42.86, giving
                // "42.86%".
                rate = new BigDecimal(value.item1).divide(new BigDecimal(totalOrderCount.sum()), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
            }
            cityData.put("percentage",rate);
            cityData.put("totalAmount", TripBoardsUtil.formatDecimal(value.item2));
            returnArray.add(cityData);
        }

        final JSONObject returnJson = new JSONObject();
        returnJson.put("others", returnArray);
        setDataResult(returnJson);
        return getDataResult();
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }
}
