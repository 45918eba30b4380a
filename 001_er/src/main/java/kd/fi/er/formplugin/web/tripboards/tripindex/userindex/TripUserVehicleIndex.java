/*
 * Turns one user's pre-aggregated vehicle-usage JSON into the values for a personal car-use card
 * and a pie chart. handleRequest first fills a map with zero or "-" defaults. It then overwrites
 * them from the "vehicle" sub-object of dataMap's "json" entry when that entry is present. The
 * per-type amounts under "vehicleType" are walked twice: once to choose the amount unit, and once
 * to build the pie slices, a centre total and a title in that unit. Only the full path stores the
 * map through setDataResult; early exits return the defaults directly.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.userindex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.VehicleDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 个人用车情况指标
 *
 */
public class TripUserVehicleIndex extends TripUserExpenseIndex {


    public TripUserVehicleIndex(Map<String, Object> paramMap) {
        super(paramMap);
    }

    /**
     * 是否需要zipper 默认true需要
     *
     * @return
     */
    @Override
    public Boolean getZipper() {
        // Always TRUE for this index.
        return Boolean.TRUE;
    }

    /**
     * Keys inside the incoming json: "vehicle" names the sub-object, and the other six keys are
     * read from within it.
     */
    private static final String USER_VEHICLE_JSON_KEY = "vehicle";
    private static final String USER_VEHICLE_USE_COUNT_JSON_KEY = "useCount";
    private static final String USER_VEHICLE_TOTAL_DISTANCE_JSON_KEY = "vehicleTotalDistance";
    private static final String USER_VEHICLE_DISTANCE_AVG_JSON_KEY = "vehicleDistanceAvg";
    private static final String USER_VEHICLE_FIRST_USE_JSON_KEY = "vehicleFirstUse";
    private static final String USER_VEHICLE_LAST_USE_JSON_KEY = "vehicleLastUse";
    private static final String USER_VEHICLE_VEHICLE_TYPE_JSON_KEY = "vehicleType";

    /**
     * 是否需要访问DB 默认false不需要
     *
     * @return
     */
    @Override
    public Boolean isNeedDB() {
        // The index works only from the JSON passed in dataMap, so no database access is
        // requested.
        return Boolean.FALSE;
    }

    /**
     * Builds the result map; every key except the title gets a default first, so any early return
     * still gives the page a complete set of card values.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache pageCache) {

        final Map<String, Object> resultMap = new HashMap<>(16);

        // Defaults are BigDecimal.ZERO for numbers, "-" for dates and an empty pie series;
        // user_vehicle_title has no default and is set only at the end.
        resultMap.put("user_vehicle_use_count", BigDecimal.ZERO);
        resultMap.put("user_vehicel_distance", BigDecimal.ZERO);
        resultMap.put("user_vehicle_distanceavg", BigDecimal.ZERO);
        resultMap.put("user_vehicle_first_use", "-");
        resultMap.put("user_vehicle_last_use", "-");
        resultMap.put("seriesData", JsonNodeFactory.instance.arrayNode());
        resultMap.put("centerText", BigDecimal.ZERO);

        //没有json返回初始数据
        if (!dataMap.containsKey("json")) {
            return resultMap;
        }

        // The cast requires "json" to hold a Jackson JsonNode; any other type throws
        // ClassCastException.
        JsonNode jsonNode = (JsonNode) dataMap.get("json");

        //空json直接返回
        if (nodeIsNull(jsonNode)) {
            return resultMap;
        }
        JsonNode vehicleJsonNode = jsonNode.get(USER_VEHICLE_JSON_KEY);
        if (nodeIsNull(vehicleJsonNode)) {
            return resultMap;
        }
        // Each field is read through TripDataDealUtils.getValue with a fallback value and an
        // extractor; distance is rounded HALF_UP to two places, so 123.456 becomes 123.46.
        BigDecimal distance = TripDataDealUtils.getValue(vehicleJsonNode, USER_VEHICLE_TOTAL_DISTANCE_JSON_KEY, BigDecimal.ZERO, JsonNode::decimalValue);
        // The use count is extracted as text, so the stored value can be a String even though its
        // default is BigDecimal.ZERO.
        resultMap.put("user_vehicle_use_count", TripDataDealUtils.getValue(vehicleJsonNode, USER_VEHICLE_USE_COUNT_JSON_KEY, BigDecimal.ZERO, JsonNode::asText));
        resultMap.put("user_vehicel_distance", distance.setScale(2, RoundingMode.HALF_UP));

        BigDecimal distanceAvgPrice = TripDataDealUtils.getValue(vehicleJsonNode, USER_VEHICLE_DISTANCE_AVG_JSON_KEY, BigDecimal.ZERO, JsonNode::decimalValue);
        // A negative average is replaced by zero and any other value is rounded to two places, so
        // -1.5 gives 0 and 8.125 gives 8.13.
        resultMap.put("user_vehicle_distanceavg", distanceAvgPrice.compareTo(BigDecimal.ZERO) >= 0 ? distanceAvgPrice.setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO);
        resultMap.put("user_vehicle_first_use", TripDataDealUtils.getValue(vehicleJsonNode, USER_VEHICLE_FIRST_USE_JSON_KEY, "-", JsonNode::asText));
        resultMap.put("user_vehicle_last_use", TripDataDealUtils.getValue(vehicleJsonNode, USER_VEHICLE_LAST_USE_JSON_KEY, "-", JsonNode::asText));

        //处理用车数据
        JsonNode vehicleTypeJsonNode = vehicleJsonNode.get(USER_VEHICLE_VEHICLE_TYPE_JSON_KEY);
        // Without a vehicleType breakdown, the card values above are returned but no pie is built.
        if (vehicleTypeJsonNode == null) {
            return resultMap;
        }
        Iterator<String> iterator = vehicleTypeJsonNode.fieldNames();

        // 饼图数据
        ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();

        // First pass: collect the raw amount of every recognised vehicle type, zero or negative
        // ones included, so amountUnitConvert can choose one unit for the whole chart.
        List<BigDecimal> totalAmountList = new ArrayList<>(16);
        while (iterator.hasNext()) {
            String next = iterator.next();
            JsonNode typeNode = vehicleTypeJsonNode.get(next);
            // Field names that CarTypeEnum does not recognise are skipped in both passes.
            CarTypeEnum value = CarTypeEnum.getVaule(next);
            if (value == null) {
                continue;
            }
            BigDecimal amount = typeNode.decimalValue();
            totalAmountList.add(amount);
        }
        Map<String, String> vehicleTypeAndColorMap = VehicleDataProcessHandle.vehicleTypeAndColorMap;

        // When this returns true, the slice values and the total go through numberFormatter, and
        // the ten-thousand title is chosen.
        boolean isSingleUnit = TripBoardsUtil.amountUnitConvert(totalAmountList);
        // A fresh iterator is needed because the first pass exhausted the previous one.
        iterator = vehicleTypeJsonNode.fieldNames();
        BigDecimal total = BigDecimal.ZERO;
        while (iterator.hasNext()) {
            String next = iterator.next();
            JsonNode typeNode = vehicleTypeJsonNode.get(next);
            CarTypeEnum value = CarTypeEnum.getVaule(next);
            if (value == null) {
                continue;
            }
            BigDecimal amount = typeNode.decimalValue();
            amount = amount.setScale(2, RoundingMode.HALF_UP);
            // Amounts that round to zero or below are left out of the pie, so 0.004 becomes 0.00
            // and is dropped.
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            totalAmountList.add(amount);

            ObjectNode jsonNodes = JsonNodeFactory.instance.objectNode();

            // Each slice carries the localized type name, its value, and a colour looked up in
            // vehicleTypeAndColorMap by the raw field name.
            jsonNodes.put("name", value.getValue().loadKDString());
            jsonNodes.put("value", isSingleUnit ? TripBoardsUtil.numberFormatter(amount, isSingleUnit) : amount);

            ObjectNode itemJsonNode = JsonNodeFactory.instance.objectNode();
            itemJsonNode.put("color", vehicleTypeAndColorMap.get(next));
            jsonNodes.put("itemStyle", itemJsonNode);

            arrayNode.add(jsonNodes);
            // The centre total sums the same converted values shown in the slices, so both stay in
            // one unit.
            total = total.add(isSingleUnit ? TripBoardsUtil.numberFormatter(amount, isSingleUnit) : amount);
        }

        resultMap.put("centerText", TripBoardsUtil.formatDecimal(total));
        resultMap.put("seriesData", arrayNode);
        String title = ResManager.loadKDString("个人用车情况（元）", "TripBoard_55", "fi-er-business");
        String tenThousandTitle = ResManager.loadKDString("个人用车情况（万元）", "TripBoard_55_1", "fi-er-business");
        resultMap.put("user_vehicle_title", isSingleUnit ? tenThousandTitle : title);


        // Stores the map as this index's result and returns it through getDataResult.
        setDataResult(resultMap);
        return getDataResult();
    }
}
