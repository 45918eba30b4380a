/*
 * Builds the hotel figures for a trip finance board: booked amount, service fee, refund fee, order
 * count and distinct travellers, each for a current and a comparison period. When the param map
 * has the key "isReal", rows come from individual hotel bills; otherwise they come from
 * pre-aggregated summary records whose details are packed into strings. dataHandle passes both
 * period lists to endDataProcess, which runs dataDeal on each. rateDeal then registers the
 * indicators the parent compares to fill arrow and rate entries. The result is formatted and
 * stored through setDataResult, and a fixed default map stands in whenever there is nothing to
 * compute.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.model.Indicator;
import kd.fi.er.formplugin.web.tripboards.tripindex.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class HotelDataProcessHandle extends TripOrderDataProcessHandle {
    /**
     * Placeholder result used when no data is available: every indicator shows "-" except active
     * people, which shows 0. The same static map instance is handed to every handler.
     */
    static Map<String, Object> DEFAULT_MAP_HOTEL = new HashMap<>(16);
    private static final String TOTAL_AMOUNT_KEY = "totalamount";
    private static final String SERVICE_FEE_KEY = "servicefee";
    private static final String UNBOOK_FEE_KEY = "unbookfee";


    static {
        DEFAULT_MAP_HOTEL.put("h_active_people", 0);
        DEFAULT_MAP_HOTEL.put("h_month_arrow", "-");
        DEFAULT_MAP_HOTEL.put("h_month_amount", "-");
        DEFAULT_MAP_HOTEL.put("h_month_rate", "-");
        DEFAULT_MAP_HOTEL.put("h_order_nums", "-");
        DEFAULT_MAP_HOTEL.put("h_ordernums_arrow", "-");
        DEFAULT_MAP_HOTEL.put("h_ordernums_rate", "-");
        DEFAULT_MAP_HOTEL.put("h_refund_arrow", "-");
        DEFAULT_MAP_HOTEL.put("h_refund_rate", "-");
        DEFAULT_MAP_HOTEL.put("h_refund_fee", "-");
        DEFAULT_MAP_HOTEL.put("h_service_arrow", "-");
        DEFAULT_MAP_HOTEL.put("h_service_fee", "-");
        DEFAULT_MAP_HOTEL.put("h_service_rate", "-");
    }


    private static final String ORDER_TYPE_KEY = "ordertype";
    private static final String TIME_KEY = "checkindate";
    private static final String SOURCE_TRAVELER_ID_KEY = "sourcetravelerid";
    private static final String ID_KEY = "id";

    /**
     * Both constructors turn on year-over-year comparison and start from the default result, so a
     * handler that never receives data still reports placeholders.
     */
    public HotelDataProcessHandle(Map<String, Object> param) {
        super(param);
        this.setNeedYoY(Boolean.TRUE);
        this.setDataResult(DEFAULT_MAP_HOTEL);
    }

    public HotelDataProcessHandle() {
        this.setNeedYoY(Boolean.TRUE);
        this.setDataResult(DEFAULT_MAP_HOTEL);
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        // Restricts rows by check-in date and by the expense-committing company and department
        // columns, through the parent's shared filter builder.
        return super.getCommonFilters(TIME_KEY, "expcommitcomnum", "expcommitdepnum", filterMap);
    }

    @Override
    public String getFormId() {
        Map<String, Object> param = this.getParam();
        // Only the presence of "isReal" matters, not its value, so a mapped false still selects
        // the bill entity.
        if (param.containsKey("isReal")) {
            return "er_hotelbill";
        }
        return "er_hotel_summary";
    }

    @Override
    public String getSelectProps() {
        Map<String, Object> param = this.getParam();
        if (param.containsKey("isReal")) {
            // Bill fields read by the non-summary branch of dataDeal.
            return "totalamount,servicefee,unbookfee,expcommitcomnum,expcommitdepnum,sourcetravelerid,ordertype,cityname,checkindate,id";
        }
        // Summary fields; dataDeal reads only otherdatasummary_tag and traveluser_tag from these.
        return "id,summaryamount,orgid,summarystart,summaryend,traveluser_tag,orgtype,otherdatasummary_tag";
    }

    @Override
    public void dataHandle(Object data) {
        Map<String, Object> param = this.getParam();
        if (param.containsKey("isReal")) {
            // isSummary is the inverse of "isReal" and picks the parsing branch in dataDeal.
            endDataProcess(data, Boolean.FALSE);
        } else {
            endDataProcess(data, Boolean.TRUE);
        }

    }

    /**
     * Fills resultMap with one period's totals; called once for the current list and once for the
     * comparison list, each with its own map.
     */
    public void dataDeal(Map<String, Object> resultMap, List<DynamicObject> handleData, Boolean isSummary) {
        double totalamount = 0D;
        double servicefee = 0D;
        double refundamount = 0D;
        long nums = 0L;

        if (isSummary) {
            List<String> summaryTag = handleData.parallelStream()
                    .map(dynamicObject -> dynamicObject.getString("otherdatasummary_tag"))
                    .collect(Collectors.toList());

            // each entry is "$"-separated: [1] amount, [2] service fee, [3] refund fee, [4] order type
            Set<String> allOrderInfoSet = new HashSet<>();
            // Entries from all records go into one set, so an identical order string appearing in
            // several summaries is counted once.
            for (String s : summaryTag) {
                JSONObject jsonObject = JSONObject.parseObject(s);
                JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                allOrderInfoSet.addAll(orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
            }

            for (String orderInfo : allOrderInfoSet) {
                // Example "X$120.5$10$0$O" splits into five parts: amount 120.5, service fee 10,
                // refund 0 and type "O", which raises the order count. Part 0 is never read, and
                // missing trailing parts default to "0" or "unknown".
                String[] info = orderInfo.split("\\$");
                int length = info.length;
                String totalamountStr = length >= 2 ? info[1] : "0";
                String servicefeeStr = length >= 3 ? info[2] : "0";
                String refundamountStr = length >= 4 ? info[3] : "0";
                String orderType = length >= 5 ? info[4] : "unknown";
                if ("O".equals(orderType)) {
                    nums++;
                }
                totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
                servicefee = Double.sum(servicefee, Double.parseDouble(servicefeeStr));
                refundamount = Double.sum(refundamount, Double.parseDouble(refundamountStr));
            }


        } else {
            // A row adds to any of the three sums only when its totalamount differs from
            // ConvertUtil.getOrderAmountInit(); the service fee and refund sums test totalamount,
            // not their own field, against that value.
            totalamount = handleData.parallelStream()
                    .filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString())).sum();

            servicefee = handleData.parallelStream()
                    .filter(obj -> obj.get(SERVICE_FEE_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(SERVICE_FEE_KEY).toString())).sum();

            refundamount = handleData.parallelStream()
                    .filter(obj -> obj.get(UNBOOK_FEE_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(UNBOOK_FEE_KEY).toString())).sum();
        }

        if (!isSummary) {
            List<String> orderType = Collections.singletonList("O");
            // Counts only rows whose ordertype is "O"; other types still add to the amount sums
            // above.
            nums = handleData.parallelStream()
                    .filter(obj -> orderType.contains(obj.getString(ORDER_TYPE_KEY)))
                    .count();
        }

        long activePeople = 0;
        if (!isSummary) {
            // Active people is the number of distinct non-null traveller ids in the period.
            activePeople = handleData.parallelStream()
                    .filter(obj -> obj.get(SOURCE_TRAVELER_ID_KEY) != null)
                    .map(obj -> obj.getLong(SOURCE_TRAVELER_ID_KEY))
                    .distinct().count();
        } else {
            List<String> userIdList = handleData.parallelStream().map(obj -> obj.getString("traveluser_tag")).collect(Collectors.toList());
            Set<String> userIdSet = new HashSet<>();
            for (String userIdStr : userIdList) {
                // traveluser_tag holds comma-separated user ids; the set merges ids shared across
                // records.
                String[] split = userIdStr.split(",");
                userIdSet.addAll(Arrays.asList(split));
            }
            // A blank tag splits into one empty token, which would otherwise be counted as a
            // person.
            userIdSet.remove("");
            activePeople = userIdSet.size();
        }

        // Top-level entries are the ones the rate step and formatting read; the same figures are
        // also kept unchanged under "origin".
        getResultMap(resultMap, totalamount, nums, activePeople, refundamount, servicefee);

        putOriginValueMap(resultMap, totalamount, nums, activePeople, refundamount, servicefee);
    }

    /**
     * Stores the raw totals as a nested map under "origin", apart from the top-level entries that
     * formatDecimal later processes.
     */
    private static void putOriginValueMap(Map<String, Object> resultMap,
                                          double totalamount,
                                          long nums,
                                          long activePeople,
                                          double refundamount,
                                          double servicefee) {
        Map<String, Object> originValueMap = new HashMap<>(16);
        originValueMap.put("h_month_amount", BigDecimal.valueOf(totalamount));
        originValueMap.put("h_order_nums", nums);
        originValueMap.put("h_active_people", activePeople);
        originValueMap.put("h_refund_fee", BigDecimal.valueOf(refundamount));
        originValueMap.put("h_service_fee", BigDecimal.valueOf(servicefee));
        resultMap.put("origin", originValueMap);
    }

    private void getResultMap(Map<String, Object> resultMap, double totalamount, long nums, long activePeople, double refundamount, double servicefee) {
        resultMap.put("h_month_amount", BigDecimal.valueOf(totalamount));
        resultMap.put("h_order_nums", nums);
        resultMap.put("h_active_people", activePeople);
        resultMap.put("h_refund_fee", BigDecimal.valueOf(refundamount));
        resultMap.put("h_service_fee", BigDecimal.valueOf(servicefee));

        // Each title comes from the parent's getNewAmountTitle, given the amount plus a plain-unit
        // and a ten-thousand-unit title to choose between.
        resultMap.put("h_month_title", getNewAmountTitle(totalamount, getAmountTitle(), getTenThousandAmountTitle()));
        resultMap.put("h_service_title", getNewAmountTitle(servicefee, getServiceTitle(), getTenThousandServiceTitle()));
        resultMap.put("h_refund_title", getNewAmountTitle(refundamount, getRefundTitle(), getTenThousandRefundTitle()));
    }

    @Override
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        // Rebuilt on every call. Each Indicator pairs a value key with the arrow and rate keys the
        // parent fills from the comparison map; active people is not registered, so it gets no
        // rate.
        INDICATORS = new HashMap<>(16);

        INDICATORS.put("h_month_amount", new Indicator("h_month_amount", "h_month_amount", "h_month_arrow", "h_month_rate"));
        INDICATORS.put("h_refund_fee", new Indicator("h_refund_fee", "h_refund_fee", "h_refund_arrow", "h_refund_rate"));
        INDICATORS.put("h_service_fee", new Indicator("h_service_fee", "h_service_fee", "h_service_arrow", "h_service_rate"));
        INDICATORS.put("h_order_nums", new Indicator("h_order_nums", "h_order_nums", "h_ordernums_arrow", "h_ordernums_rate"));

        super.rateDeal(resultMap, compareResultMap);
    }

    @Override
    public String getCacheKey() {
        // Combines the current user id and page id so cached data is kept per user per page; the
        // suffix separates it from the result key below.
        return RequestContext.get().getCurrUserId() + getPageCache().getPageId() + "_TRIP_FINANCE_DATA_HOTEL";
    }

    @Override
    protected String getResultKey() {
        return RequestContext.get().getCurrUserId() + getPageCache().getPageId() + "_TRIP_FINANCE_RESULT_HOTEL";
    }


    /**
     * data is expected to be a map holding "current" and "compare" lists of rows.
     */
    private void endDataProcess(Object data, Boolean isSummary) {
        if (data == null) {
            setDataResult(extraDealDataResult(DEFAULT_MAP_HOTEL));
            return;
        }

        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> compareResultMap = Maps.newHashMapWithExpectedSize(8);

        List<DynamicObject> handleData = (List<DynamicObject>) ((Map) data).get("current");
        List<DynamicObject> compareHandleData = (List<DynamicObject>) ((Map) data).get("compare");

        // Defaults apply only when both periods are empty; if just one is empty it is still
        // processed and its totals come out as zero.
        if (handleData.isEmpty() && compareHandleData.isEmpty()) {
            setDataResult(extraDealDataResult(DEFAULT_MAP_HOTEL));
            return;
        }
        // Both periods must be computed before rateDeal, which compares resultMap against
        // compareResultMap.
        dataDeal(resultMap, handleData, isSummary);
        dataDeal(compareResultMap, compareHandleData, isSummary);
        rateDeal(resultMap, compareResultMap);
        // Formatting runs only after rateDeal has read both maps, and extraDealDataResult is
        // applied last, as on the empty paths.
        TripBoardsUtil.formatDecimal(resultMap);

        resultMap = extraDealDataResult(resultMap);
        setDataResult(resultMap);
    }
}
