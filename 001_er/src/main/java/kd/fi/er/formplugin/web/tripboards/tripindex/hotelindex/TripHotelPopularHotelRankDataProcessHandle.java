/*
 * Ranks hotels by how many order tags name them, and gives each top hotel's share of all
 * qualifying order tags. handleRequest splits every tag in the "filterSummaryTag" set on "$". It
 * counts the tags in parallel, into a LongAdder total and a per-hotel ConcurrentHashMap. It then
 * takes the ten largest counts, numbers them from 1, and stores them under "others" as the data
 * result, which it also returns.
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

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 常用酒店排行
 */
public class TripHotelPopularHotelRankDataProcessHandle extends TripHotelExpenseOrgDataProcessHandle {
    public TripHotelPopularHotelRankDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
    }


    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache pageCache) {
        Set<String> allOrderSummaryTag = (Set<String>) dataMap.get("filterSummaryTag");
        LongAdder totalOrderCount = new LongAdder();
        Map<String, Long> hotelMap = new ConcurrentHashMap<>();
        // The stream is parallel, so the total uses a LongAdder and the per-hotel counts use
        // ConcurrentHashMap.merge. Because the input is a Set, identical tag strings are counted
        // only once.
        allOrderSummaryTag.parallelStream().forEach(obj -> {
            String[] split = obj.split("\\$");
            // A tag whose split does not pass the index check for field 5 is skipped entirely and
            // does not reach the total.
            if (!TripBoardsUtil.isIndexValid(split, 5)) {
                return;
            }
            // The denominator counts only tags whose field 4 is "O". The hotel counts below take
            // only those tags that also have a hotel name.
            if (!"O".equals(split[4])) {
                return;
            }
            totalOrderCount.increment();
            String hotelName = split[5];
            if (StringUtils.isEmpty(hotelName)) {
                return;
            }
            hotelMap.merge(hotelName, 1L, Long::sum);
        });
        //获取排列后的前十数据
        List<Map.Entry<String, Long>> top10 = hotelMap.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(10).collect(Collectors.toList());
        JSONArray returnArray = new JSONArray();
        int rank = 0;
        for (Map.Entry<String, Long> entry : top10) {
            JSONObject hotelData = new JSONObject();
            String key = entry.getKey();
            if(StringUtils.isEmpty(key)){
                continue;
            }
            rank++;
            hotelData.put("rank", rank);
            hotelData.put("hotelName", key);
            hotelData.put("orders", entry.getValue());
            String rate = "0%";
            if (totalOrderCount.sum() != 0) {
                // The share is count over total rounded to 4 places, then scaled to a percentage
                // with 2 places: 3 of 7 gives 0.4286, then 42.86%. The total also counts "O" tags
                // with no hotel name, so the shares can sum to less than 100%.
                rate = new BigDecimal(entry.getValue()).divide(new BigDecimal(totalOrderCount.sum()), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
            }
            hotelData.put("percentage", rate);
            returnArray.add(hotelData);
        }
        JSONObject returnJson = new JSONObject();
        returnJson.put("others", returnArray);
        setDataResult(returnJson);
        return getDataResult();
    }


    @Override
    public Handle getNext() {
        return null;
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
