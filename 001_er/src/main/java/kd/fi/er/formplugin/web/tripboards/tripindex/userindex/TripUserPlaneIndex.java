/*
 * Plane booking index of the user chain: it reads the "plane" object of the summary JSON and
 * returns booking lead days, discount, and change, refund and full-ticket counts. All five keys
 * start at zero, and those defaults are returned when the JSON, or its plane section, is missing
 * or empty. Lead days and discount are clamped to zero when they are not positive; the three
 * counts are copied as text.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.userindex;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

public class TripUserPlaneIndex extends TripUserExpenseIndex {

    private static final String USER_PLANE_JSON_KEY = "plane";
    private static final String USER_PLANE_DAY_JSON_KEY = "day";
    private static final String USER_PLANE_DISCOUNT_JSON_KEY = "discount";
    private static final String USER_PLANE_CHANGE_COUNT_JSON_KEY = "change";
    private static final String USER_PLANE_REFUND_COUNT_JSON_KEY = "refund";
    private static final String USER_PLANE_FULL_COUNT_JSON_KEY = "fullTicket";

    public TripUserPlaneIndex(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }

    @Override
    public Object handleRequest(Map<String, Object> param, IPageCache iPageCache) {
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("user_plane_bookday", BigDecimal.ZERO);
        resultMap.put("user_plane_discount", BigDecimal.ZERO);
        resultMap.put("user_plane_change_count", BigDecimal.ZERO);
        resultMap.put("user_plane_refund_count", BigDecimal.ZERO);
        resultMap.put("user_plane_full_count", BigDecimal.ZERO);

        // 判断请求参数中的值是否正常
        if (!param.containsKey("json")) {
            // Early returns hand back the defaults without calling setDataResult; dealRestIndex
            // caches whatever is returned.
            return resultMap;
        }

        JsonNode jsonNode = (JsonNode) param.get("json");
        if (nodeIsNull(jsonNode)) {
            return resultMap;
        }
        JsonNode planeJsonNode = jsonNode.get(USER_PLANE_JSON_KEY);
        if (nodeIsNull(planeJsonNode)) {
            return resultMap;
        }

        BigDecimal days = TripDataDealUtils.getValue(planeJsonNode, USER_PLANE_DAY_JSON_KEY, BigDecimal.ZERO, JsonNode::decimalValue);
        // A lead time of zero or less is stored as zero, e.g. -3 becomes 0; the discount on the
        // next lines follows the same rule.
        resultMap.put("user_plane_bookday", days.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : days);

        BigDecimal value = TripDataDealUtils.getValue(planeJsonNode, USER_PLANE_DISCOUNT_JSON_KEY, BigDecimal.ZERO, JsonNode::decimalValue);
        resultMap.put("user_plane_discount", value.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : value);
        // Counts are read with asText, so a present count is stored as a string while an absent
        // one stays BigDecimal.ZERO.
        resultMap.put("user_plane_change_count", TripDataDealUtils.getValue(planeJsonNode, USER_PLANE_CHANGE_COUNT_JSON_KEY, BigDecimal.ZERO, JsonNode::asText));
        resultMap.put("user_plane_refund_count", TripDataDealUtils.getValue(planeJsonNode, USER_PLANE_REFUND_COUNT_JSON_KEY, BigDecimal.ZERO, JsonNode::asText));
        resultMap.put("user_plane_full_count", TripDataDealUtils.getValue(planeJsonNode, USER_PLANE_FULL_COUNT_JSON_KEY, BigDecimal.ZERO, JsonNode::asText));
        setDataResult(resultMap);
        return getDataResult();
    }
}
