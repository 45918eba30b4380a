/*
 * Computes the vehicle-usage part of a trip finance board: order count, distinct active passengers
 * and average price per kilometre, each compared with a second period, plus an
 * amount-per-vehicle-type series for a chart. Rows come either from real-time vehicle bills or
 * from pre-aggregated summary rows, and getFormId, getSelectProps and dataHandle all branch on
 * whether the parameter map contains "isReal", so the form, the fields read and the parsing mode
 * always match. dataHandle hands the loaded data to endDataProcess. That method publishes a
 * placeholder result, runs dataDeal on the current and compare lists, then rateDeal, then builds
 * the series. It replaces the placeholder through setDataResult.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicDouble;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.formplugin.web.tripboards.model.Indicator;
import kd.fi.er.formplugin.web.tripboards.tripindex.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 用车差旅费用统计-TripOrderDataProcessHandle的业务实现类
 */
public class VehicleDataProcessHandle extends TripOrderDataProcessHandle {

    /**
     * 定义一个默认的指标计算结果
     */
    static Map<String, Object> DEFAULT_MAP_VEHICLE = new HashMap<>(16);

    static {
        // 活跃用户
        DEFAULT_MAP_VEHICLE.put("v_active_people", 0);
        // 用车数量——占位
        DEFAULT_MAP_VEHICLE.put("v_order_nums", "-");
        // 环比箭头
        DEFAULT_MAP_VEHICLE.put("v_ordernums_arrow", "-");
        // 环比比率
        DEFAULT_MAP_VEHICLE.put("v_ordernums_rate", "-");
        // 均价箭头
        DEFAULT_MAP_VEHICLE.put("v_avmile_arrow", "-");
        // 公里均价-占位
        DEFAULT_MAP_VEHICLE.put("v_avmile_price", "-");
        // 均价环比比率
        DEFAULT_MAP_VEHICLE.put("v_avmile_rate", "-");
    }

    /**
     * 默认的车型色系，key 为车型编码
     */
    public static Map<String, String> vehicleTypeAndColorMap = new HashMap<>(16);
    static {
        // Colours are looked up by vehicle-type code when building series items; a code missing
        // from this map yields a null colour in that item's itemStyle.
        vehicleTypeAndColorMap.put("1", "#1890FF");
        vehicleTypeAndColorMap.put("2", "#FAC53E");
        vehicleTypeAndColorMap.put("3", "#47DAD2");
        vehicleTypeAndColorMap.put("4", "#6682F5");
        vehicleTypeAndColorMap.put("6", "#F57582");
        vehicleTypeAndColorMap.put("7", "#73D13D");
        // 设为不可修改的映射
        vehicleTypeAndColorMap = Collections.unmodifiableMap(vehicleTypeAndColorMap);
    }

    /**
     * 划出单据的统计字段
     */
    private final static String ORDER_STATUS_KEY = "orderstatus";
    /**
     * "passeger" is used exactly as spelled because it must match the property name in the
     * real-time select list.
     */
    private final static String PASSENGER_KEY = "passeger";
    private final static String TOTAL_AMOUNT_KEY = "totalamount";
    private final static String DISTANCE_KEY = "distance";

    private static final String ORDER_SUCCESS_KEY = "Successful";


    /**
     * Both constructors preload DEFAULT_MAP_VEHICLE as the result, so the board has "-" and 0
     * placeholders before any data has been processed.
     */
    public VehicleDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.TRUE);
        setDataResult(DEFAULT_MAP_VEHICLE);
    }

    public VehicleDataProcessHandle() {
        setNeedYoY(Boolean.TRUE);
        setDataResult(DEFAULT_MAP_VEHICLE);
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        // Filters on usetime and the two expcommit number fields are built by the inherited helper
        // from the user's filterMap; the same field names are used in both data modes.
        return getCommonFilters("usetime",  "expcommitcomnum", "expcommitdepnum", filterMap);
    }

    @Override
    public String getFormId() {
        // 实时数据与固化汇总数据使用不同的单据
        if (getParam().containsKey("isReal")) {
            return "er_vehiclebill";
        }
        return "er_vehicle_summary";
    }

    @Override
    public String getSelectProps() {
        if (getParam().containsKey("isReal")) {
            // Real-time bills expose one row per order, so dataDeal can read status, passenger,
            // amount and distance directly; the summary fields below instead hold tag strings that
            // must be parsed.
            return "totalamount,servicefee,expcommitcomnum,expcommitdepnum,passeger,vehicletype,orderstatus,distance,usetime";
        }
        return "id,summaryamount,orgid,summarystart,summaryend,vehicletype,traveluser_tag,orgtype,otherdatasummary_tag";
    }

    @Override
    public void dataHandle(Object data) {
        // Real-time mode passes isSummary false; any other parameter map is treated as summary
        // data.
        if (getParam().containsKey("isReal")) {
            endDataProcess(data, Boolean.FALSE);
        } else {
            endDataProcess(data, Boolean.TRUE);
        }

    }

    /**
     * 统计订单量、活跃人数和公里均价，兼容实时和固化两种数据
     * 
     * @param resultMap
     * @param handleData
     * @param isSummary
     */
    public void dataDeal(Map<String, Object> resultMap, List<DynamicObject> handleData, Boolean isSummary) {
        // Both branches leave their counts here and write v_avmile_price themselves; v_order_nums
        // and v_active_people are stored together at the end.
        long nums = 0;
        long activePeople = 0;
        // Real-time rules: orders count unless "Canceled", passengers are distinct non-null ids,
        // and amount and distance are summed only over "Successful" orders. Orders in any other
        // status therefore raise the count but not the price. Example: Successful 100 over 20 km
        // plus Successful 50 over 10 km gives 150 / 30 = 5.00.
        if (!isSummary) {
            // 订单总量
            nums = handleData.parallelStream()
                .filter(obj -> !"Canceled".equals(obj.getString(ORDER_STATUS_KEY))).count();
            // 乘车人数数量——活跃人数
            activePeople = handleData.parallelStream()
                .filter(obj -> obj.get(PASSENGER_KEY) != null).map(obj -> obj.getLong(PASSENGER_KEY))
                .distinct().count();
            // 订单总金额
            double sum = handleData.parallelStream()
                .filter(obj -> "Successful".equals(obj.get(ORDER_STATUS_KEY)))
                .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString()))
                .summaryStatistics().getSum();
            // 订单总行驶里程
            double distanceSum = handleData.parallelStream()
                .filter(obj -> "Successful".equals(obj.get(ORDER_STATUS_KEY)))
                .mapToDouble(obj -> Double.parseDouble(obj.get(DISTANCE_KEY).toString()))
                .summaryStatistics().getSum();
            // 均价——除数为0，抛出异常，需要针对性的解决
            if (distanceSum == 0) {
                resultMap.put("v_avmile_price", "-");
            } else {
                BigDecimal totalAmount = BigDecimal.valueOf(sum);
                BigDecimal totalDistance = BigDecimal.valueOf(distanceSum);
                // Scale 2 with HALF_UP, so 100 / 30 is stored as 3.33.
                BigDecimal avgMilePrice = totalAmount.divide(totalDistance, 2, RoundingMode.HALF_UP);
                resultMap.put("v_avmile_price", avgMilePrice);
            }
        } else {
            // 先拿所有的汇总字符串摘要出来
            Set<String> dataSet = handleData.parallelStream().map(obj -> obj.getString("otherdatasummary_tag")).collect(Collectors.toSet());
 
            // 订单总量
            nums = dataSet.size();
            // 乘车人数数量——活跃人数，由于汇总类的基础字段存储的是字符串，无法直接拿分组逗号分隔的方式进行统计——所以这里另外拎出来
            List<String> userIdList =
                handleData.parallelStream().map(obj -> obj.getString("traveluser_tag")).collect(Collectors.toList());
            // 去重，从汇总维度，拿各个行程人的id
            Set<String> userIdSet = new HashSet<>();
            // Summary rows carry traveller ids as a comma-separated traveluser_tag; merging them
            // into one set counts a traveller once across rows, e.g. "1,2" and "2,3" give {1,2,3},
            // three people.
            for (String userIdStr : userIdList) {
                String[] split = userIdStr.split(",");
                userIdSet.addAll(Arrays.asList(split));
            }
            // Splitting an empty tag or one like "1,,2" produces an empty token, which would
            // otherwise be counted as a person.
            userIdSet.remove("");
            activePeople = userIdSet.size();

            // At this point nums is only the number of distinct summary tags; when it is non-zero
            // it is replaced below by the per-order count, so only the zero case keeps it.
            if (nums == 0) {
                resultMap.put("v_avmile_price", "-");
            } else {
                // 初始化几个原子类
                AtomicLong longNum = new AtomicLong(0);
                AtomicDouble distanceSum = new AtomicDouble(0.0);
                AtomicDouble amountSum = new AtomicDouble(0.0);

                // Order strings from all tags are pooled in one set, so an identical order string
                // appearing in several tags is counted once.
                Set<String> allOrderInfoSet = new HashSet<>();
                for (String s : dataSet) {
                    // 将每一条数据摘要出来，先变成json对象
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    // 从这个对象中，根据字符串key，获取json数组
                    JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                    // 将订单信息放入集合
                    allOrderInfoSet.addAll((Collection<? extends String>)orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
                }

                // 遍历所有订单信息
                allOrderInfoSet.parallelStream().forEach(info -> {
                    // Each order entry is a "$"-separated string; field 14 is checked against the
                    // statuses, field 10 is summed as distance and field 1 as amount, applying the
                    // same rules as the real-time branch. Atomic accumulators are used because
                    // this forEach runs on a parallel stream.
                    String[] dataArr = info.split("\\$");
                    if(!"Canceled".equals(dataArr[14])) {
                        longNum.getAndAdd(1L);
                    }
                    // Returning from the lambda skips only this entry, after it has already been
                    // counted if not canceled.
                    if (!"Successful".equals(dataArr[14])) {
                        return;
                    }
                    distanceSum.getAndAdd(Double.parseDouble(dataArr[10]));
                    amountSum.getAndAdd(Double.parseDouble(dataArr[1]));
                });
                // Replaces the provisional tag count with the number of non-canceled orders.
                nums = longNum.get();
                // 均价
                if (distanceSum.get() == 0) {
                    // Zero distance from successful orders, including the case of no successful
                    // orders, leaves the price as "-" instead of dividing.
                    resultMap.put("v_avmile_price", "-");
                } else {
                    BigDecimal totalAmount = BigDecimal.valueOf(amountSum.get());
                    BigDecimal totalDistance = BigDecimal.valueOf(distanceSum.get());
                    BigDecimal avgMilePrice =
                        totalAmount.divide(totalDistance, 2, RoundingMode.HALF_UP);
                    resultMap.put("v_avmile_price", avgMilePrice);
                }
            }
        }
        // These values are stored as longs; rateDeal compares them with the same keys in the
        // compare map.
        resultMap.put("v_order_nums", nums);
        resultMap.put("v_active_people", activePeople);
    }

    @Override
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        // The inherited INDICATORS map is rebuilt on each call with only price and order count, so
        // active people get no arrow or rate. The arrow and rate keys given here are the ones
        // DEFAULT_MAP_VEHICLE preloads with "-".
        INDICATORS = new HashMap<>(4);
        INDICATORS.put("v_avmile_price", new Indicator("v_avmile_price", "v_avmile_price",
            "v_avmile_arrow", "v_avmile_rate"));
        INDICATORS.put("v_order_nums", new Indicator("v_order_nums", "v_order_nums",
            "v_ordernums_arrow", "v_ordernums_rate"));
        super.rateDeal(resultMap, compareResultMap);
    }

    @Override
    public String getCacheKey() {
        // User id plus page id keeps cached data separate per user and per page; the suffix keeps
        // it distinct from the result key below.
        return RequestContext.get().getCurrUserId() + getPageCache().getPageId()
            + "_TRIP_FINANCE_DATA_VEHICLE";
    }

    @Override
    protected String getResultKey() {
        return RequestContext.get().getCurrUserId() + getPageCache().getPageId()
            + "_TRIP_FINANCE_RESULT_VEHICLE";
    }

    /**
     * The placeholder result is published first, so a null input or two empty lists still leave
     * the component with empty seriesData, "-" centre text and "-" originValue.
     */
    private void endDataProcess(Object data, Boolean isSummary) {
        // 返回的map结果
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(4);
        // 初始化空系列数据
        returnMap.put("seriesData", new HashMap<>());
        // 拼装空结果返回值，避免组件更新失败
        returnMap.putAll(extraDealDataResult(DEFAULT_MAP_VEHICLE));

        returnMap.put("centerText", "-");
        // 返回原始值，用于判断是否显示组件
        returnMap.put("originValue", "-");

        setDataResult(returnMap);
        if (data == null) {
            return;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> compareResultMap = Maps.newHashMapWithExpectedSize(8);

        // data must be a Map whose "current" and "compare" entries are non-null lists; an empty
        // list alone does not stop processing.
        List<DynamicObject> handleData = (List<DynamicObject>)((Map)data).get("current");
        List<DynamicObject> compareHandleData = (List<DynamicObject>)((Map)data).get("compare");

        // Only when both periods are empty is processing skipped; if just one is empty, its
        // metrics come out as zero counts and "-" prices.
        if (handleData.isEmpty() && compareHandleData.isEmpty()) {
            return;
        }
        // 数据处理
        dataDeal(resultMap, handleData, isSummary);
        // Both periods go through identical rules so the rates compare like with like; current is
        // the list used for the chart.
        dataDeal(compareResultMap, compareHandleData, isSummary);

        // Rates are computed before formatDecimal runs, so they are taken from the maps as
        // dataDeal left them.
        rateDeal(resultMap, compareResultMap);
        // 处理 BigDecimal 的显示问题
        TripBoardsUtil.formatDecimal(resultMap);

        // 处理额外数据
        resultMap = extraDealDataResult(resultMap);

        // 按车型分组
        Map<String, List<DynamicObject>> typeData =
            handleData.parallelStream()
                .filter(obj -> StringUtils.isNotEmpty((obj.getString("vehicletype"))))
                .collect(Collectors.groupingBy(obj -> obj.getString("vehicletype")));

        // 初始化系列数据
        JSONArray jsonArray = new JSONArray();
        // 初始化总额
        BigDecimal total = BigDecimal.ZERO;
        // Summary order entries whose amount equals this initial value are skipped in both amount
        // loops below.
        BigDecimal orderAmountInit = ConvertUtil.getOrderAmountInit();
        List<BigDecimal> totalAmountList = new ArrayList<>(16);
        // 判断金额是不是达到 需要显示万元为单位
        for (Map.Entry<String, List<DynamicObject>> entry : typeData.entrySet()) {
            // This first pass only collects non-zero per-type amounts so amountUnitConvert can
            // choose the display unit; the second pass recomputes the same amounts to build the
            // series.
            double totalamount = 0.0;
            String key = entry.getKey();
            // getVaule returns null for codes CarTypeEnum does not know; those types are left out
            // of the unit decision.
            CarTypeEnum vaule = CarTypeEnum.getVaule(key);
            // 如果车型枚举有问题，直接忽略该车型
            if (vaule == null) {
                continue;
            }
            // 实时还是固化的逻辑区别
            if (isSummary) {
                // 是固化单据就这么处理
                Set<String> allOrderInfoSet = new HashSet<>(16);
                // 先拿摘要tag集合
                List<String> summaryTag = entry.getValue().parallelStream()
                    .map(dynamicObject -> dynamicObject.getString("otherdatasummary_tag"))
                    .collect(Collectors.toList());
                for (String s : summaryTag) {
                    // 将每一条数据摘要出来，先变成json对象
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    // 从这个对象中，根据字符串key，获取json数组
                    JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                    // 将订单信息放入集合
                    allOrderInfoSet.addAll((Collection<? extends String>)orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
                }
                // Field 1 is the amount; entries with fewer than two fields count as "0". Unlike
                // dataDeal, no status check is made here, so every pooled order with a non-initial
                // amount is added.
                for (String orderInfo : allOrderInfoSet) {
                    String[] info = orderInfo.split("\\$");
                    String totalamountStr = info.length >= 2 ? info[1] : "0";
                    if (orderAmountInit.compareTo(new BigDecimal(totalamountStr)) == 0) {
                        continue;
                    }
                    totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
                }
            } else {
                // Real-time rows are summed by the shared utility instead of parsing tags.
                totalamount = TripBoardsUtil.getTotalamount(entry.getValue());
            }
            // 金额数值处理
            BigDecimal bigDecimal = TripBoardsUtil.digitalProcess(totalamount);
            // A null from digitalProcess is treated as zero, and zero amounts are kept out of the
            // unit decision.
            bigDecimal = bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
            if (BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
                continue;
            }
            totalAmountList.add(bigDecimal);
        }

        BigDecimal originValue = BigDecimal.ZERO;
        // The same flag drives value formatting, the centre total and the title, so all three use
        // one unit.
        boolean isSingleUnit = TripBoardsUtil.amountUnitConvert(totalAmountList);
        // 组装系列数据
        for (Map.Entry<String, List<DynamicObject>> entry : typeData.entrySet()) {
            // 交通工具类型
            String vehicleType = entry.getKey();
            // 初始化总金额
            double totalamount = 0.0;
            // 实时还是固化的逻辑区别
            if (isSummary) {
                // 是固化单据就这么处理
                Set<String> allOrderInfoSet = new HashSet<>(16);
                // 先拿摘要tag集合
                List<String> summaryTag = entry.getValue().parallelStream()
                    .map(dynamicObject -> dynamicObject.getString("otherdatasummary_tag"))
                    .collect(Collectors.toList());
                for (String s : summaryTag) {
                    // 将每一条数据摘要出来，先变成json对象
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    // 从这个对象中，根据字符串key，获取json数组
                    JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                    // 将订单信息放入集合
                    allOrderInfoSet.addAll((Collection<? extends String>)orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
                }
                for (String orderInfo : allOrderInfoSet) {
                    String[] info = orderInfo.split("\\$");
                    String totalamountStr = info.length >= 2 ? info[1] : "0";
                    if (orderAmountInit.compareTo(new BigDecimal(totalamountStr)) == 0) {
                        continue;
                    }
                    totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
                }
            } else {
                totalamount = TripBoardsUtil.getTotalamount(entry.getValue());
            }
            // originValue adds the raw amount of every group, including unknown types and amounts
            // that round to zero, before any unit formatting.
            originValue = originValue.add(BigDecimal.valueOf(totalamount));
            // 金额数值处理
            BigDecimal bigDecimal = TripBoardsUtil.digitalProcess(totalamount);
            bigDecimal = bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
            CarTypeEnum value = CarTypeEnum.getVaule(vehicleType);
            // Only known types with a non-zero processed amount become chart items, each with a
            // localized name, a value in the chosen unit and a colour.
            if (value != null && BigDecimal.ZERO.compareTo(bigDecimal) != 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", value.getValue().loadKDString());
                jsonObject.put("value", isSingleUnit
                    ? TripBoardsUtil.numberFormatter(bigDecimal, isSingleUnit) : bigDecimal);
                JSONObject itemItemJson = new JSONObject();
                itemItemJson.put("color", vehicleTypeAndColorMap.get(vehicleType));
                jsonObject.put("itemStyle", itemItemJson);

                jsonArray.add(jsonObject);
                // 累加总金额
                total = total.add(
                    isSingleUnit ? TripBoardsUtil.numberFormatter(bigDecimal, isSingleUnit) : bigDecimal);
            }
        }
        // centerText is the sum of the values actually shown, in the same unit, e.g. items 1.2 and
        // 0.8 give 2.0.
        returnMap.put("centerText", TripBoardsUtil.formatDecimal(total));
        // 返回原始值，用于判断是否显示组件
        returnMap.put("originValue", originValue);

        returnMap.put("seriesData", jsonArray);

        // 文本处理
        String title = ResManager.loadKDString("用车费用统计（元）", "TripBoard_14", "fi-er-business", new Object[0]);
        String tenThousandTitle = ResManager.loadKDString("用车费用统计（万元）", "TripBoard_14_1", "fi-er-business", new Object[0]);

        // The title text names the unit so the chart labels match the scaled values.
        resultMap.put("v_title", isSingleUnit ? tenThousandTitle : title);
        // Metric keys from resultMap overwrite the placeholders that extraDealDataResult put in
        // returnMap.
        returnMap.putAll(resultMap);

        // This second call replaces the placeholder published at the start with the full result.
        setDataResult(returnMap);

    }

}
