/*
 * Travel overview index of the user chain: from the "travelSit" object of the summary JSON it
 * returns the visited city count, the top city and the plane and train trip counts as text, plus
 * up to three airlines from a comma-separated list. Every key has a default ("0", "-" or a hidden
 * airline slot), and the defaults alone are returned when the JSON is missing or empty.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.userindex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

public class TripUserTravelIndex extends TripUserExpenseIndex {

    private static final String TRAVEL_SIT_JSON_KEY = "travelSit";
    private static final String TRAVEL_CITY_COUNT_JSON_KEY = "travelCityCount";
    private static final String TRAVEL_TOP_CITY_JSON_KEY = "topCity";
    private static final String TRAVEL_PLANE_TRAVEL_COUNT_JSON_KEY = "planeTravelCount";
    private static final String TRAVEL_TRAIN_TRAVEL_COUNT_JSON_KEY = "trainTravelCount";
    private static final String TRAVEL_SITTING_AIR_LINE_JSON_KEY = "sittingAirLine";

    /**
     * Ranking slots for the airline list; the array order decides which position fills which key,
     * and its length caps the list at three.
     */
    private static final String[] keys = new String[]{"air_line_top_one", "air_line_top_two", "air_line_top_three"};

    public TripUserTravelIndex(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }

    @Override
    public Object handleRequest(Map<String, Object> param, IPageCache pageCache) {
        Map<String, Object> resultMap = new HashMap<>(16);
        // Each airline slot starts hidden and is shown only when the list provides a value for it.
        for (String key : keys) {
            resultMap.put(key + "_view", false);
        }
        resultMap.put("user_travel_city_count", "0");
        resultMap.put("user_travel_city_name", "-");
        resultMap.put("user_travel_plane_count", "0");
        resultMap.put("user_travel_train_count", "0");

        // 判断请求参数中的值是否正常
        if (!param.containsKey("json")) {
            return resultMap;
        }

        JsonNode jsonNode = (JsonNode) param.get("json");
        if (nodeIsNull(jsonNode)) {
            return resultMap;
        }
        // travelSit is not checked here; it goes straight to getValue together with each key's
        // default.
        JsonNode travelSit = jsonNode.get(TRAVEL_SIT_JSON_KEY);

        resultMap.put("user_travel_city_count", TripDataDealUtils.getValue(travelSit, TRAVEL_CITY_COUNT_JSON_KEY, "0", JsonNode::asText));
        resultMap.put("user_travel_city_name", TripDataDealUtils.getValue(travelSit, TRAVEL_TOP_CITY_JSON_KEY, "-", JsonNode::asText));
        resultMap.put("user_travel_plane_count", TripDataDealUtils.getValue(travelSit, TRAVEL_PLANE_TRAVEL_COUNT_JSON_KEY, "0", JsonNode::asText));
        resultMap.put("user_travel_train_count", TripDataDealUtils.getValue(travelSit, TRAVEL_TRAIN_TRAVEL_COUNT_JSON_KEY, "0", JsonNode::asText));

        String value = TripDataDealUtils.getValue(travelSit, TRAVEL_SITTING_AIR_LINE_JSON_KEY, "-", JsonNode::asText);
        // "-" is the default that means no airline data. "A,B,C,D" fills the three slots with A, B
        // and C and drops D, while "A" fills and shows only the first slot and leaves the other
        // two hidden.
        if(!"-".equals(value) && StringUtils.isNotEmpty(value)){
            String[] split = value.split(",");
            int length = Math.min(split.length, keys.length);
            for (int i=0; i<length; i++ ){
                resultMap.put(keys[i],split[i]);
                resultMap.put(keys[i] + "_view", true);
            }
        }
        setDataResult(resultMap);
        return getDataResult();
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }

}
