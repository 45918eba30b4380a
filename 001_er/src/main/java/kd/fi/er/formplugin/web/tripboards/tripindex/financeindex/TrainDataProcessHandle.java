/*
 * Computes train-ticket indicators for a trip finance board: transaction amount, service fee,
 * refund amount, issued-order count and distinct active travellers, each for a current and a
 * comparison period. Whether the "isReal" parameter is present decides between individual train
 * bills and pre-aggregated summary rows, and that choice sets the form id, the selected fields and
 * how dataDeal reads each row. endDataProcess runs dataDeal on the "current" and "compare" lists,
 * rateDeal derives arrows and rates from the pair, and the formatted map is stored through
 * setDataResult. calcByAlgoX builds the same figures with AlgoX aggregations instead of in-memory
 * streams.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.model.Indicator;
import kd.fi.er.formplugin.web.tripboards.tripindex.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 火车票
 */
public class TrainDataProcessHandle extends TripOrderDataProcessHandle {

    /**
     * Placeholder result: zero active people and "-" for every amount, count, arrow and rate key.
     * Both constructors and both empty-data exits in endDataProcess use it.
     */
    static Map<String, Object> DEFAULT_MAP_TRAIN = new HashMap<>(16);
    private static final String TOTAL_AMOUNT_KEY = "totalamount";
    private static final String SERVICE_FEE_KEY = "servicefee";
    private static final String REFUND_AMOUNT_KEY = "refundamount";
    private static final String ORDER_TYPE_KEY = "ordertype";
    private static final String PASSENGER_KEY = "passeger";
    private static final String TIME_KEY = "departtime";
    private static final String ID_KEY = "id";
    static {
        DEFAULT_MAP_TRAIN.put("t_active_people", 0);
        DEFAULT_MAP_TRAIN.put("t_month_arrow", "-");
        DEFAULT_MAP_TRAIN.put("t_month_amount", "-");
        DEFAULT_MAP_TRAIN.put("t_month_rate", "-");
        DEFAULT_MAP_TRAIN.put("t_order_nums", "-");
        DEFAULT_MAP_TRAIN.put("t_ordernums_arrow", "-");
        DEFAULT_MAP_TRAIN.put("t_ordernums_rate", "-");
        DEFAULT_MAP_TRAIN.put("t_refund_arrow", "-");
        DEFAULT_MAP_TRAIN.put("t_refund_rate", "-");
        DEFAULT_MAP_TRAIN.put("t_refund_fee", "-");
        DEFAULT_MAP_TRAIN.put("t_service_arrow", "-");
        DEFAULT_MAP_TRAIN.put("t_service_fee", "-");
        DEFAULT_MAP_TRAIN.put("t_service_rate", "-");
    }

    /**
     * The YoY flag is set before the placeholder map is stored, so a new handler shows "-" values
     * until data is processed.
     */
    public TrainDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.TRUE);
        setDataResult(DEFAULT_MAP_TRAIN);
    }

    public TrainDataProcessHandle() {
        setNeedYoY(Boolean.TRUE);
        setDataResult(DEFAULT_MAP_TRAIN);
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        // Departure time is passed as the date field, together with the two commit-number fields,
        // to the shared filter builder.
        return getCommonFilters("departtime", "expcommitcomnum", "expcommitdepnum", filterMap);
    }

    @Override
    public String getFormId() {
        // Only the presence of "isReal" matters, not its value. getSelectProps and dataHandle make
        // the same check and must stay consistent with this one.
        if (getParam().containsKey("isReal")) {
            return "er_trainbill";
        } else {
            return "er_train_summary";
        }
    }

    @Override
    public String getSelectProps() {
        if (getParam().containsKey("isReal")) {
            // The bill field list must include every key that the non-summary branch of dataDeal
            // reads.
            return "totalamount,servicefee,passeger,expcommitcomnum,expcommitdepnum,ordertype,refundamount,departtime,arrivecity,id";
        } else {
            // Of these summary fields, dataDeal reads only otherdatasummary_tag and
            // traveluser_tag.
            return "id,summaryamount,summaryservicefee,summaryrefundamount,orgid,summarystart,summaryend,summaryactivepeople,ordernums,traveluser_tag,orgtype,otherdatasummary_tag";
        }
    }

    @Override
    public void dataHandle(Object data) {
        if (getParam().containsKey("isReal")) {
            endDataProcess(data, false);
        } else {
            endDataProcess(data, true);
        }
    }

    /**
     * Fills resultMap for one period. In summary mode the figures are rebuilt from order strings,
     * so an order listed in several summary rows is counted once. In bill mode they are stream
     * sums over the rows. Only order types "O" and "G" add to nums, while the amounts include
     * every order.
     */
    public void dataDeal(Map<String, Object> resultMap, List<DynamicObject> handleData, Boolean isSummary) {
        double totalamount = 0.00;
        double servicefee = 0.00;
        double refundamount = 0.00;
        long nums = 0L;
        List<String> orderTypes = Arrays.asList("O", "G");
        if (isSummary) {
            // Each summary row carries JSON text whose "orderNumsAndAmount" array holds one
            // "$"-separated string per order.
            List<String> summaryTag = handleData.parallelStream().map(dynamicObject -> dynamicObject.getString("otherdatasummary_tag")).collect(Collectors.toList());
            // JSONObject解析summaryTag,获取去重后的订单信息并集
            Set<String> allOrderInfoSet = new HashSet<>(16);
            for (String s : summaryTag) {
                JSONObject jsonObject = JSONObject.parseObject(s);
                JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                // The set drops identical order strings across rows, so an order repeated in
                // overlapping summaries is summed once. Two strings that differ in any part are
                // both kept.
                allOrderInfoSet.addAll(orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
            }
            for (String orderInfo : allOrderInfoSet) {
                // orderInfo使用"$"分割出: totalamount, servicefee, refundamount, ordertype字段
                String[] info = orderInfo.split("\\$");
                int length = info.length;
                String totalamountStr = length >= 2 ? info[1] : "0";
                String servicefeeStr = length >= 3 ? info[2] : "0";
                String refundamountStr = length >= 4 ? info[3] : "0";
                String orderType = length >= 5 ? info[4] : "unknown";
                if (orderTypes.contains(orderType)) {
                    nums += 1L;
                }
                // parseDouble throws NumberFormatException on a non-numeric part, which stops the
                // whole calculation.
                totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
                servicefee = Double.sum(servicefee, Double.parseDouble(servicefeeStr));
                refundamount = Double.sum(refundamount, Double.parseDouble(refundamountStr));
            }
        } else {
            // Each of the three sums keeps a row only if its own field is non-null and its total
            // amount differs from ConvertUtil.getOrderAmountInit(). Values go through toString and
            // parseDouble, so the sums are doubles.
            totalamount = handleData.parallelStream().filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0).mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString())).sum();
            servicefee = handleData.parallelStream().filter(obj -> obj.get(SERVICE_FEE_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0).mapToDouble(obj -> Double.parseDouble(obj.get(SERVICE_FEE_KEY).toString())).sum();
            refundamount = handleData.parallelStream().filter(obj -> obj.get(REFUND_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0).mapToDouble(obj -> Double.parseDouble(obj.get(REFUND_AMOUNT_KEY).toString())).sum();
        }
        if (!isSummary) {
            // Counts bill rows whose ordertype is "O" or "G". Rows with any other or a null type
            // are left out.
            nums= handleData.parallelStream().filter(obj -> orderTypes.contains(obj.getString(ORDER_TYPE_KEY))).count();
        }
        long activePeople = 0L;
        if (!isSummary) {
            // Rows without a passenger are skipped, and distinct ids make a person on several
            // bills count once.
            activePeople = handleData.parallelStream().filter(obj -> obj.get(PASSENGER_KEY) != null).map(obj -> obj.getLong(PASSENGER_KEY)).distinct().count();
        } else {
            List<String> userIdList = handleData.parallelStream().map(obj -> obj.getString("traveluser_tag")).collect(Collectors.toList());
            Set<String> userIdSet = new HashSet<>();
            for (String userIdStr : userIdList) {
                // traveluser_tag is a comma-separated id list, and the ids are merged across rows.
                // Example: "1,2" and "2,3" give {1,2,3}, so the count is 3. split drops trailing
                // empty parts, but a leading or doubled comma yields "", and the next step removes
                // it.
                String[] split = userIdStr.split(",");
                userIdSet.addAll(Arrays.asList(split));
            }
            userIdSet.remove("");
            activePeople = userIdSet.size();
        }

        // The same five figures are also kept in a nested map under "origin", next to the display
        // values and titles.
        getResultMap(resultMap, totalamount, nums, activePeople, refundamount, servicefee);
        putOriginValueMap(resultMap, totalamount, nums, activePeople, refundamount, servicefee);
    }

    /**
     * Builds a new map and stores it under "origin", replacing any earlier one. BigDecimal.valueOf
     * uses the double's string form, so 0.1 + 0.2 is stored as 0.30000000000000004.
     */
    private static void putOriginValueMap(Map<String, Object> resultMap, double totalamount, long nums, long activePeople, double refundamount, double servicefee) {
        Map<String, Object> originValueMap = new HashMap<>(16);
        // 首页当月交易额业务
        originValueMap.put("t_month_amount", BigDecimal.valueOf(totalamount));
        // 出票业务
        originValueMap.put("t_order_nums", nums);
        // 累计活跃实体
        originValueMap.put("t_active_people", activePeople);
        // 累计退改签
        originValueMap.put("t_refund_fee", BigDecimal.valueOf(refundamount));
        // 累计服务费
        originValueMap.put("t_service_fee", BigDecimal.valueOf(servicefee));
        resultMap.put("origin", originValueMap);
    }

    private void getResultMap(Map<String, Object> resultMap, double totalamount, long nums, long activePeople, double refundamount, double servicefee) {
        // 首页当月交易额业务
        resultMap.put("t_month_amount", BigDecimal.valueOf(totalamount));
        // 出票业务
        resultMap.put("t_order_nums", nums);
        // 累计活跃实体
        resultMap.put("t_active_people", activePeople);
        // 累计退改签
        resultMap.put("t_refund_fee", BigDecimal.valueOf(refundamount));
        // 累计服务费
        resultMap.put("t_service_fee", BigDecimal.valueOf(servicefee));
        // getNewAmountTitle picks the plain or the ten-thousand title variant from the amount. Its
        // threshold is set in that method.
        resultMap.put("t_month_title", getNewAmountTitle(totalamount, getAmountTitle(), getTenThousandAmountTitle()));
        resultMap.put("t_service_title", getNewAmountTitle(servicefee, getServiceTitle(), getTenThousandServiceTitle()));
        resultMap.put("t_refund_title", getNewAmountTitle(refundamount, getRefundTitle(), getTenThousandRefundTitle()));
    }

    @Override
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        // INDICATORS is rebuilt on each call, before super.rateDeal reads it. Each entry maps a
        // value key to its arrow and rate keys, e.g. t_order_nums to t_ordernums_arrow and
        // t_ordernums_rate. t_active_people has no entry, so it gets no arrow or rate.
        INDICATORS = new HashMap<>(16);
        INDICATORS.put("t_month_amount",new Indicator("t_month_amount", "t_month_amount", "t_month_arrow", "t_month_rate"));
        INDICATORS.put("t_refund_fee",new Indicator("t_refund_fee", "t_refund_fee", "t_refund_arrow", "t_refund_rate"));
        INDICATORS.put("t_service_fee",new Indicator("t_service_fee", "t_service_fee", "t_service_arrow", "t_service_rate"));
        INDICATORS.put("t_order_nums",new Indicator("t_order_nums", "t_order_nums", "t_ordernums_arrow", "t_ordernums_rate"));
        super.rateDeal(resultMap, compareResultMap);
    }

    @Override
    public String getCacheKey() {
        // The key joins the current user id and the page id, so each user and page has its own
        // cached data. Its suffix differs from the one in getResultKey, so data and result entries
        // do not collide.
        return RequestContext.get().getCurrUserId() + getPageCache().getPageId() + "_TRIP_FINANCE_DATA_TRAIN";
    }

    @Override
    protected String getResultKey() {
        return RequestContext.get().getCurrUserId() + getPageCache().getPageId() + "_TRIP_FINANCE_RESULT_TRAIN";
    }

    private void endDataProcess(Object data, Boolean isSummary) {
        // A null input gets the placeholder map, passed through extraDealDataResult like a real
        // result.
        if (data == null){
            setDataResult(extraDealDataResult(DEFAULT_MAP_TRAIN));
            return;
        }
        Map<String,Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String,Object> compareResultMap = Maps.newHashMapWithExpectedSize(8);
        // data must be a Map holding "current" and "compare" lists of DynamicObject; the casts are
        // unchecked.
        List<DynamicObject> handleData = (List<DynamicObject>) ((Map<?, ?>) data).get("current");
        List<DynamicObject> compareHandleData = (List<DynamicObject>) ((Map<?, ?>) data).get("compare");
        // Defaults are used only when both lists are empty. If one side is empty, it still runs
        // through dataDeal and yields zeros for that side.
        if (handleData.isEmpty() && compareHandleData.isEmpty()) {
            setDataResult(extraDealDataResult(DEFAULT_MAP_TRAIN));
            return;
        }

        dataDeal(resultMap, handleData, isSummary);
        dataDeal(compareResultMap, compareHandleData, isSummary);

        // rateDeal needs both maps filled by the dataDeal calls above. Formatting and
        // extraDealDataResult come only after the rates are derived.
        rateDeal(resultMap, compareResultMap);
        TripBoardsUtil.formatDecimal(resultMap);
        resultMap = extraDealDataResult(resultMap);
        setDataResult(resultMap);
    }

    /**
     * algox 计算
     */
    @Override
    protected void calcByAlgoX() throws Exception {
        // getResult(TIME_KEY) supplies separate input lists for the current and the comparison
        // period.
        TripOrderDataProcessHandle.OrderInputs result = getResult(TIME_KEY);
        JobSession tripBoards = AlgoX.createSession("TripBoards-Train-Algox");
        DataSetX dataSetX = tripBoards.fromInput(result.inputs.toArray(new Input[0]));
        DataSetX compareDataSetX = tripBoards.fromInput(result.compareInputs.toArray(new Input[0]));
        DataSetX allDataSetX = dataSetX.select(TOTAL_AMOUNT_KEY, SERVICE_FEE_KEY, REFUND_AMOUNT_KEY, ORDER_TYPE_KEY, PASSENGER_KEY, ID_KEY);
        DataSetX compareAllDataSetX = compareDataSetX.select(TOTAL_AMOUNT_KEY, SERVICE_FEE_KEY, REFUND_AMOUNT_KEY, ORDER_TYPE_KEY, PASSENGER_KEY, ID_KEY);
        DataSetX amountSumDataSetX = getAmountSumDataSetX(allDataSetX);
        DataSetX compareAmountSumDataSetX = getAmountSumDataSetX(compareAllDataSetX);
        DataSetX numsSet = getNumsSet(allDataSetX);
        DataSetX compareNumsSet = getNumsSet(compareAllDataSetX);
        // Active people are counted from the current inputs only. The same count is built twice,
        // once for the current and once for the comparison result below.
        DataSetX activePeoples = getActivePeoples(dataSetX);
        DataSetX compareActivePeoples = getActivePeoples(dataSetX);
        // Three of these data sets are also closed inside algoxResultDeal's finally block, and
        // this block closes all six again on exit.
        try (
                DataSet amountSumDataSet = getResult(amountSumDataSetX, tripBoards);
                DataSet compareAmountSumDataSet = getResult(compareAmountSumDataSetX, tripBoards);
                DataSet currentTotalNums = getResult(numsSet, tripBoards);
                DataSet compareTotalNums = getResult(compareNumsSet, tripBoards);
                DataSet activePeoplesDataSet = getResult(activePeoples, tripBoards);
                DataSet compareActivePeoplesDataSet = getResult(compareActivePeoples, tripBoards)
        ) {
            Map<String, Object> resultMap = new HashMap<>(16);
            algoxResultDeal(resultMap, amountSumDataSet, currentTotalNums, activePeoplesDataSet);
            Map<String, Object> compareResultMap = new HashMap<>(16);
            algoxResultDeal(compareResultMap, compareAmountSumDataSet, compareTotalNums, compareActivePeoplesDataSet);
            rateDeal(resultMap, compareResultMap);
            TripBoardsUtil.formatDecimal(resultMap);
            setDataResult(resultMap);
        }
    }

    private static DataSetX getAmountSumDataSetX(DataSetX allDataSetX) {
        // Aggregates without grouping, so the result is a single row that holds the three sums
        // under their original keys.
        return allDataSetX.sum(TOTAL_AMOUNT_KEY).sum(SERVICE_FEE_KEY).sum(REFUND_AMOUNT_KEY);
    }

    private static DataSetX getNumsSet(DataSetX dataSetX) {
        // The count is read back under ID_KEY in algoxResultDeal. Only rows of type "O" or "G" are
        // counted, matching the in-memory branch.
        return dataSetX.filter(ORDER_TYPE_KEY + " in ('O','G')").count(ID_KEY);
    }

    private static DataSetX getActivePeoples(DataSetX allDataSetX) {
        // Distinct passengers are counted into one row, whose value is read back under
        // PASSENGER_KEY.
        return allDataSetX.select(PASSENGER_KEY).distinct(PASSENGER_KEY).count(PASSENGER_KEY);
    }

    private void algoxResultDeal(Map<String, Object> resultMap, DataSet amountSumDataSetX, DataSet numsSet, DataSet activePeoples) throws Exception {
        try {
            Iterator<Row> iterator = amountSumDataSetX.iterator();
            int orderNums = 0;
            // The loop keeps the last row's value. An ungrouped count gives one row, and with no
            // rows orderNums stays 0.
            for (Row row : numsSet) {
                orderNums = row.getInteger(ID_KEY);
            }

            int activePeople = 0;
            if (activePeoples.hasNext()) {
                for (Row people : activePeoples) {
                    activePeople = people.getInteger(PASSENGER_KEY);
                }
            }

            // The sum set is expected to have one row. If it has none, resultMap is left without
            // any keys; if it has several, the last one wins.
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // The int counts are widened to long through their string form for getResultMap
                // and putOriginValueMap.
                getResultMap(resultMap, row.getDouble(TOTAL_AMOUNT_KEY), Long.parseLong(String.valueOf(orderNums)), Long.parseLong(String.valueOf(activePeople)), row.getDouble(REFUND_AMOUNT_KEY), row.getDouble(SERVICE_FEE_KEY));
                putOriginValueMap(resultMap, row.getDouble(TOTAL_AMOUNT_KEY), Long.parseLong(String.valueOf(orderNums)), Long.parseLong(String.valueOf(activePeople)), row.getDouble(REFUND_AMOUNT_KEY), row.getDouble(SERVICE_FEE_KEY));
            }
        } catch (Exception ex) {
            // Any failure is rethrown wrapped in a checked Exception. In both cases the finally
            // block closes the three data sets.
            throw new Exception(ex);
        }finally {
            amountSumDataSetX.close();
            numsSet.close();
            activePeoples.close();
        }
    }
}
