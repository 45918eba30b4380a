/*
 * Builds the pie-chart data for trip expense distribution across plane, hotel, vehicle and train
 * by reading per-category results already held in a simple data cache, keyed by a prefix derived
 * from the page cache. dataHandle parses each cached JSON, picks the monthly amount (the mobile
 * variant when the request is flagged "mob") and turns it into a BigDecimal. returnUnitBoolean
 * then decides the display unit, dealReturnMap builds the series entries and their total, and
 * setTitle picks the matching title. The finished map goes to setDataResult. The three item arrays
 * are parallel by index and fix the slice order.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.tripindex.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

public class TripExpenseSpreadDataProcessHandle extends DataProcessHandle {
    private static final Log logger = LogFactory.getLog(TripExpenseSpreadDataProcessHandle.class);
    // 分别对应产品的多语，颜色值
    private final String[] ITEM_NAMES = {
            ResManager.loadKDString("机票", "ErMessageServiceHelper_10", "fi-er-business"),
            ResManager.loadKDString("酒店", "ErMessageServiceHelper_12", "fi-er-business"),
            ResManager.loadKDString("用车", "ErMessageServiceHelper_11", "fi-er-business"),
            ResManager.loadKDString("火车", "ErMessageServiceHelper_13", "fi-er-business")
    };
    //图表中的数据维度
    private static final String[] ITEM_KEYS = {"plane", "hotel", "vehicle", "train"};
    /**
     * Colors line up by index with ITEM_NAMES and ITEM_KEYS, so reordering one array requires
     * reordering all three.
     */
    private static final String[] ITEM_COLORS = {"#1890FF", "#6682F5", "#45DAD1", "#FAC53E"};

    public TripExpenseSpreadDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        // Year-on-year comparison is switched off for this chart.
        setNeedYoY(Boolean.FALSE);
    }

    @Override
    public Object dataFilter(Object param) {
        return null;
    }

    @Override
    public void dataHandle(Object param) {
        Map<String, Object> returnMap = new HashMap<>();
        String prefix = TripBoardsUtil.returnCommonCacheFix(getPageCache());
        String planeCache = CacheManager.getSimpleDataCache(prefix + "_TRIP_FINANCE_RESULT_PLANE", String.class);
        String hotelCache = CacheManager.getSimpleDataCache(prefix + "_TRIP_FINANCE_RESULT_HOTEL", String.class);
        String trainCache = CacheManager.getSimpleDataCache(prefix + "_TRIP_FINANCE_RESULT_TRAIN", String.class);
        String vehicleCache = CacheManager.getSimpleDataCache(prefix + "_TRIP_FINANCE_RESULT_VEHICLE", String.class);
        // These values stay "" when a cache entry is absent, which later counts as zero. "-" marks
        // a cache that exists but lacks the origin object.
        String planeValue = "";
        String hotelValue = "";
        String trainValue = "";
        String vehicleValue = "";
        String key = "";
        Map<String, Object> paramMap = getParam();
        // mob_cacheKey holds the name of another parameter. When that parameter's value is "mob",
        // the "_mob" suffix makes the lookups below read "origin_mob" instead of "origin".
        if (paramMap.containsKey("mob_cacheKey") && "mob".equals(paramMap.get(paramMap.get("mob_cacheKey").toString()).toString())) {
            key = "_mob";
        }
        // 机票
        if (StringUtils.isNotEmpty(planeCache)) {
            JSONObject jsonObj = JSONObject.parseObject(planeCache);
            JSONObject origin = jsonObj.getJSONObject("origin" + key);
            planeValue = origin == null ? "-" : origin.getString("p_month_amount");
        }
        // 酒店
        if (StringUtils.isNotEmpty(hotelCache)) {
            JSONObject jsonObj = JSONObject.parseObject(hotelCache);
            JSONObject origin = jsonObj.getJSONObject("origin" + key);
            hotelValue = origin == null ? "-" : origin.getString("h_month_amount");
        }
        // 火车
        if (StringUtils.isNotEmpty(trainCache)) {
            JSONObject jsonObj = JSONObject.parseObject(trainCache);
            JSONObject origin = jsonObj.getJSONObject("origin" + key);
            trainValue = origin == null ? "-" : origin.getString("t_month_amount");
        }
        // 用车
        if (StringUtils.isNotEmpty(vehicleCache)) {
            JSONObject jsonObj = JSONObject.parseObject(vehicleCache);
            // Vehicle data is read from a flat "originValue" field without the mobile suffix, so
            // it only becomes "-" if the cache itself stores "-".
            vehicleValue = jsonObj.getString("originValue");
        }
        // The empty-series shortcut needs all four values to be "-". A single missing cache leaves
        // "" rather than "-", so the chart is still built, with zeros for the missing categories.
        if ("-".equals(planeValue) && "-".equals(hotelValue) && "-".equals(trainValue) && "-".equals(vehicleValue)) {
            returnMap.put("seriesData", new HashMap<>());
            setDataResult(returnMap);
            return;
        }
        // "-" and empty both map to zero. Any other string is parsed as a decimal and passed
        // through digitalProcess before use.
        BigDecimal planeBigDecimal = StringUtils.equals("-", planeValue)||StringUtils.isEmpty(planeValue) ? BigDecimal.ZERO : TripBoardsUtil.digitalProcess(new BigDecimal(planeValue));
        BigDecimal hotelBigDecimal = StringUtils.equals("-", hotelValue)||StringUtils.isEmpty(hotelValue) ? BigDecimal.ZERO : TripBoardsUtil.digitalProcess(new BigDecimal(hotelValue));
        BigDecimal trainBigDecimal = StringUtils.equals("-", trainValue)||StringUtils.isEmpty(trainValue) ? BigDecimal.ZERO : TripBoardsUtil.digitalProcess(new BigDecimal(trainValue));
        BigDecimal vehicleBigDecimal = StringUtils.equals("-", vehicleValue)||StringUtils.isEmpty(vehicleValue) ? BigDecimal.ZERO : TripBoardsUtil.digitalProcess(new BigDecimal(vehicleValue));
        // 根据是否需要使用万元单位，处理出正确的出参。
        Boolean isSingleUnit = returnUnitBoolean(planeBigDecimal,hotelBigDecimal,trainBigDecimal,vehicleBigDecimal);
        //deal series data
        dealReturnMap(planeBigDecimal,hotelBigDecimal,trainBigDecimal,vehicleBigDecimal,isSingleUnit,returnMap);
        //deal JSON result
        setTitle(returnMap,isSingleUnit, "trip_expense_title");
        // The title and series are stored in the same map, so the unit shown in the title matches
        // the values in the series.
        setDataResult(returnMap);
    }

    public void setTitle(Map<String, Object> resultMap, Boolean isSingleUnit, String titleName){
        String title = ResManager.loadKDString("商旅费用分布（元）",
                "TripBoard_11",
                "fi-er-business");
        String wyYunTitle = ResManager.loadKDString("商旅费用分布（万元）",
                "TripBoard_11_1",
                "fi-er-business");
        // A true flag selects the ten-thousand-yuan title, otherwise the yuan title is used.
        resultMap.put(titleName, isSingleUnit ? wyYunTitle : title);
    }

    public void dealReturnMap(BigDecimal planeBigDecimal,BigDecimal hotelBigDecimal,
                              BigDecimal trainBigDecimal,BigDecimal vehicleBigDecimal,Boolean isSingleUnit,Map<String, Object> resultMap){
        //过程数据
        JSONArray jsonArray = new JSONArray();
        // The total starts at zero and collects the values as displayed, so centerText uses the
        // same unit as the slices.
        BigDecimal valueSum = BigDecimal.ZERO;

        // Slices are emitted in array order: plane, hotel, vehicle, train. This differs from the
        // parameter order of the amounts, so getItemAmount maps each key to its amount.
        for (int i = 0; i < ITEM_NAMES.length; i++) {
            String name = ITEM_NAMES[i];
            String key = ITEM_KEYS[i];
            String color = ITEM_COLORS[i];
            BigDecimal value = getItemAmount(key, planeBigDecimal, hotelBigDecimal, trainBigDecimal, vehicleBigDecimal);
            JSONObject json = new JSONObject();
            JSONObject itemStyle = new JSONObject();
            itemStyle.put("color",color);
             json.put("name",name);
            // Values are rescaled by numberFormatter only when the ten-thousand unit applies. For
            // example, with the flag false, a hotel amount of 1200 is stored unchanged as 1200.
            value = value == null ? BigDecimal.ZERO : (isSingleUnit? TripBoardsUtil.numberFormatter(value,isSingleUnit) : value);
             json.put("value",value);
             json.put("itemStyle", itemStyle);
             jsonArray.add(json);
            if (value != null && valueSum != null) {
                valueSum = valueSum.add(value);
            }
        }
        // seriesData is always a JSONArray of four entries here, whereas the early exit in
        // dataHandle stores an empty map.
        resultMap.put("seriesData", jsonArray);
        // 存储总金额
        resultMap.put("centerText",TripBoardsUtil.formatDecimal(valueSum));
    }

    public Boolean returnUnitBoolean(BigDecimal planeBigDecimal,BigDecimal hotelBigDecimal,
                                     BigDecimal trainBigDecimal,BigDecimal vehicleBigDecimal){
        // Only non-zero amounts are collected, so empty categories do not affect the unit
        // decision. If all four amounts are zero, amountUnitConvert receives an empty list.
        List<BigDecimal>  priceListq = new ArrayList<>(16);
        for (int i = 0; i < ITEM_KEYS.length; i++) {
            String key = ITEM_KEYS[i];
            BigDecimal value = getItemAmount(key, planeBigDecimal, hotelBigDecimal, trainBigDecimal, vehicleBigDecimal);
            if (BigDecimal.ZERO.compareTo(value) != 0)
                priceListq.add(value);
        }
        return TripBoardsUtil.amountUnitConvert(priceListq);
    }

    @Override
    public String getCacheKey() {
        // The key joins the current user ID and the page ID, so each user's page gets its own
        // entry.
        return RequestContext.get().getCurrUserId() + getPageCache().getPageId() + "_TRIP_FINANCE_travelexpense_pie";
    }

    @Override
    public Boolean isNeedDB() {
        // False because every input comes from the cache read in dataHandle.
        return Boolean.FALSE;
    }

    /**
     * 根据key获取对应的金额，为空时返回0
     */
    private BigDecimal getItemAmount(String key, BigDecimal planeBigDecimal,BigDecimal hotelBigDecimal,
                                     BigDecimal trainBigDecimal,BigDecimal vehicleBigDecimal) {
        // Null amounts and unknown keys both yield zero, so callers never need to handle a null
        // result.
        switch (key) {
            case "plane":
                if(planeBigDecimal==null){
                    return BigDecimal.ZERO;
                }else {
                    return planeBigDecimal;
                }
            case "train":
                if(trainBigDecimal==null){
                    return BigDecimal.ZERO;
                }else {
                    return trainBigDecimal;
                }
            case "hotel":
                if(hotelBigDecimal==null){
                    return BigDecimal.ZERO;
                }else {
                    return hotelBigDecimal;
                }
            case "vehicle":
                if(vehicleBigDecimal==null){
                    return BigDecimal.ZERO;
                }else {
                    return vehicleBigDecimal;
                }
            default:
                return BigDecimal.ZERO;
        }
    }
}
