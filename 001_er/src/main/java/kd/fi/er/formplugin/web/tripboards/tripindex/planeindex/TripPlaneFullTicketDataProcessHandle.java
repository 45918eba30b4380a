/*
 * Lists flight orders by discount band, using each row's full-ticket summary JSON. All
 * "fullticket" arrays are joined and each entry is placed in a band by its discount. Entries whose
 * discount is null or below 70 are dropped. Within each band orders are numbered in sequence, and
 * an order number is listed only once across all bands. The band map becomes the data result, and
 * each of the four bands is also written to the page cache as a JSON string, so handleRequest must
 * store the page cache before the data is built.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;

/**
 * 全价票处理
 */
public class TripPlaneFullTicketDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {
    private static final String JSON_KEY="fullticket";
    private static final String JSON_USERNAME_KEY="userName";
    private static final String JSON_ORDERAMOUNT_KEY="orderAmount";
    private static final String JSON_ORDERNUM_KEY="orderNum";
    private static final String JSON_LINE_KEY="lines";
    private static final String JSON_DISCOUNT_KEY="discount";

    public TripPlaneFullTicketDataProcessHandle(Map<String, Object> paramMap){
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }
    public TripPlaneFullTicketDataProcessHandle(){
        setNeedYoY(Boolean.FALSE);
    }

    private void finalDataDeal(List<SummaryModel> filterData){
        // Shared by all bands: an order number already listed in one band is skipped in every band
        // visited later, and HashMap iteration order decides which band keeps it.
        List<String> existOrderNums = new ArrayList<>();
        Map<String, JSONArray> discountMap = new HashMap<>();
        JSONArray allJson =new JSONArray();
        for(SummaryModel convertDatum : filterData){
            JSONObject jsonObject = JSONObject.parseObject(convertDatum.getFullTicketSummary());
            if(jsonObject == null || !jsonObject.containsKey(JSON_KEY)){
                continue;
            }
            allJson.addAll(JSONArray.parseArray(jsonObject.getString(JSON_KEY)));
        }
        // Array elements that are not JSON objects are discarded before grouping.
        Map<String, List<JSONObject>> discountGroupMap = allJson.stream().filter(obj -> obj instanceof JSONObject).map(obj -> (JSONObject) obj).collect(Collectors.groupingBy(obj -> {
            BigDecimal discount = obj.getBigDecimal(JSON_DISCOUNT_KEY);
            return getDiscountType(discount);
        }));
        discountGroupMap.forEach((key,values) -> {
            // "valid" collects null or sub-70 discounts and is not output.
            if ("valid".equals(key)) {
                return;
            }
            int seq =0;
            JSONArray returnArray = new JSONArray();
            for(JSONObject dataJson : values){
                String orderNum = dataJson.getString(JSON_ORDERNUM_KEY);
                if(existOrderNums.contains(orderNum)){
                    continue;
                }
                existOrderNums.add(orderNum);
                JSONObject fullJson = new JSONObject();
                seq++;
                fullJson.put("rank",seq);
                fullJson.put(JSON_USERNAME_KEY,dataJson.getString(JSON_USERNAME_KEY));
                fullJson.put(JSON_LINE_KEY,dataJson.getString(JSON_LINE_KEY));
                // orderAmount must be present; a missing amount makes setScale throw on null.
                fullJson.put(JSON_ORDERAMOUNT_KEY,dataJson.getBigDecimal(JSON_ORDERAMOUNT_KEY).setScale(2, RoundingMode.HALF_UP));
                fullJson.put(JSON_ORDERNUM_KEY,orderNum);
                returnArray.add(fullJson);
            }
            // Keys come from groupingBy and are unique, so merge only ever inserts.
            discountMap.merge(key,returnArray, (existingArray, newArray) -> {
                existingArray.addAll(newArray);
                return existingArray;
            });
        });
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("data", discountMap);
        setDataResult(resultMap);
        IPageCache pageCache = getPageCache();
        // An absent band is cached as an empty JSON array instead of being left unset.
        pageCache.put("Full",JSONObject.toJSONString(discountMap.get("Full") == null ? new JSONArray() : discountMap.get("Full")));
        pageCache.put("Seven",JSONObject.toJSONString(discountMap.get("Seven")== null ? new JSONArray() : discountMap.get("Seven")));
        pageCache.put("Eight",JSONObject.toJSONString(discountMap.get("Eight")== null ? new JSONArray() : discountMap.get("Eight")));
        pageCache.put("Nine",JSONObject.toJSONString(discountMap.get("Nine")== null ? new JSONArray() : discountMap.get("Nine")));
    }


    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // Must run before finalDataDeal, which reads the cache back through getPageCache.
        setPageCache(pageCache);
        finalDataDeal(filterData);
        return getDataResult();
    }

    /**
     * Bands are half-open ranges: from 70 up to but not including 80 is "Seven", 80 to 90 is
     * "Eight", 90 to 100 is "Nine", and 100 or more is "Full". For example, 79.99 gives "Seven",
     * while 69 falls through to "valid".
     */
    private String getDiscountType(BigDecimal discount) {
        if(discount == null){
            return "valid";
        }else if(new BigDecimal(70).compareTo(discount) <= 0 && discount.compareTo(new BigDecimal(80))<0){
            return "Seven";
        }else if(new BigDecimal(80).compareTo(discount) <= 0 && discount.compareTo(new BigDecimal(90))<0){
            return "Eight";
        }else if(new BigDecimal(90).compareTo(discount) <= 0 && discount.compareTo(new BigDecimal(100))<0){
            return "Nine";
        }else if(new BigDecimal(100).compareTo(discount) <= 0){
            return "Full";
        }
        return "valid";
    }


}
