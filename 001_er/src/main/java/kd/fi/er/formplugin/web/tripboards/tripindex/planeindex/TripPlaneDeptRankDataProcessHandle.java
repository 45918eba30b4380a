/*
 * Builds three department rankings for flight bookings from the filtered summary rows:
 * change-and-refund order counts, average discount, and average days booked in advance.
 * handleRequest runs finalDataDeal. That method first builds the change-and-refund ranking from
 * each row's per-department JSON counts. It then groups the '$'-separated order tags in each row's
 * "orderNumsAndAmount" array by organization and averages one tag field per organization for the
 * other two rankings. The root organization from the "rootOrg" parameter is left out of all three,
 * each ranking keeps at most ten entries with names from the cached "bos_org" lookup, and the
 * combined JSON is stored with setDataResult.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripPlaneDeptRankDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {
    private static  final Log logger = LogFactory.getLog(TripPlaneDeptRankDataProcessHandle.class);

    private static final String JSON_DEPT_RANK_CHANGEANDREFUND_KEY="deptrank-changeAndRefund";
    private static final String JSON_CHANGEANDREFUNDORDERNUMS_KEY="changeAndRefundOrderNums";


    /**
     * Both constructors clear the year-over-year flag inherited from the parent handler.
     */
    public TripPlaneDeptRankDataProcessHandle(Map<String, Object> paramMap){
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }
    public TripPlaneDeptRankDataProcessHandle(){
        setNeedYoY(Boolean.FALSE);
    }

    /**
     * Needs a "rootOrg" entry in the parameter map; a missing entry throws a NullPointerException
     * at toString, both here and in dealChangeAndRefundData.
     */
    private void finalDataDeal(List<SummaryModel> filterData){
        //退改签数据部分
        JSONObject changeAndRefundJson = dealChangeAndRefundData(filterData,this.getParam());

        // Rows whose other-summary JSON is absent or lacks "orderNumsAndAmount" are dropped before
        // grouping, so the accumulator below can read the array without null checks. Each
        // organization's tags go into a set, so the same tag string from several rows of one
        // organization is kept once.
        Map<String, Set<String>> orgAndSummaryTagMap = filterData.parallelStream().filter(obj -> {
            JSONObject dataJson = JSONObject.parseObject(obj.getOtherSummary());
            return !(dataJson==null || !dataJson.containsKey("orderNumsAndAmount"));
        }).collect(Collectors.groupingByConcurrent(SummaryModel::getOrgId,
                Collector.of(
                        () -> Collections.newSetFromMap(new ConcurrentHashMap<>()),
                        (set, obj)-> {
                            // Elements are read as strings, so each set holds the raw
                            // '$'-separated tag texts.
                            JSONObject dataJson = JSONObject.parseObject(obj.getOtherSummary());
                            JSONArray jsonArray = dataJson.getJSONArray("orderNumsAndAmount");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                set.add(jsonArray.getString(i));
                            }
                        },
                        (set1,set2)-> {
                            set1.addAll(set2);
                            return set1;
                        }
                )));
        //平均折扣部分
        Long rootOrg = Long.valueOf(this.getParam().get("rootOrg").toString());
        // Field 8 of each tag is averaged for the discount ranking and field 9 for the
        // advance-booking ranking; both use the same grouped tags and the same root exclusion.
        JSONObject discountJson = dealAverageDiscountAndBookInAdvancedData(orgAndSummaryTagMap,8,"discount",rootOrg);
        //预定提前天数
        JSONObject bookInAdvancedDaysJson = dealAverageDiscountAndBookInAdvancedData(orgAndSummaryTagMap,9,"bookinadvanceddays",rootOrg);
        JSONObject resultMap = new JSONObject();
        resultMap.put("changeAndRefund",changeAndRefundJson);
        resultMap.put("averageDiscount",discountJson);
        resultMap.put("bookInAdvancedDays",bookInAdvancedDaysJson);
        setDataResult(resultMap);
    }




    /**
     * 平均折扣和平均提前天数
     *
     * @param orgAndSummaryTagMap 组织和 summaryTag的集合
     * @param index 字段的下标
     * @param type 返回数据的key
     * @param rootOrg 根组织，不参与排名
     * @return JSONObject {top3:[], others:[{},{}]}
     */
    private static JSONObject dealAverageDiscountAndBookInAdvancedData(Map<String, Set<String>> orgAndSummaryTagMap,int index,String type,Long rootOrg){
        // Collects one pair of organization id and average for each non-root organization that has
        // at least one qualifying tag.
        List<Tuple<Long, BigDecimal>> averageDiscountList = new ArrayList<>(16);
        // Only tags whose field at index 5 is one of these statuses count toward the average.
        List<String> ticketStatus = Arrays.asList("USED", "UNUSED", "CHANGED");
        for(Map.Entry<String, Set<String>> entry : orgAndSummaryTagMap.entrySet()) {
            Set<String> value = entry.getValue();
            // Map keys are organization ids held as strings, so the root id is compared in its
            // string form.
            if (entry.getKey().equals(String.valueOf(rootOrg))) {
                continue;
            }
            // The tags are scanned with a parallel stream, so the running sum and count live in
            // atomic holders instead of plain locals.
            AtomicReference<BigDecimal> totalCount = new AtomicReference<>(BigDecimal.ZERO);
            AtomicInteger orderCount = new AtomicInteger(0);
            value.parallelStream().forEach(obj ->{
                String[] split = obj.split("\\$");
                // Tags that the helper rejects for the requested index are skipped and add nothing
                // to the sum or the count.
                if (!TripBoardsUtil.isIndexValid(split, index)) {
                    return;
                }
                if(!ticketStatus.contains(split[5])){
                    return;
                }
                orderCount.getAndIncrement();
                String discount = split[index];
                // The field must parse as a decimal. A non-numeric value makes new BigDecimal
                // throw, which aborts the whole ranking.
                totalCount.updateAndGet(v->v.add(new BigDecimal(discount)));
            });
            // Organizations with no qualifying tag are left out instead of being ranked with a
            // zero average.
            if(orderCount.get() == 0) {
                continue;
            }
            // The average is rounded half-up to two decimals. For example, field values 85, 90 and
            // 92 give 267 / 3 = 89.00.
            averageDiscountList.add(new Tuple<>(Long.parseLong(entry.getKey()), orderCount.get() == 0 ? BigDecimal.ZERO : totalCount.get().divide(new BigDecimal(orderCount.get()),2, RoundingMode.HALF_UP)));

        }
        return getReturnJson(averageDiscountList, type);
    }

    /**
     * Sorts the pairs, keeps at most ten, and turns each into a row with rank, department name and
     * the value plus its unit under the given key.
     */
    private static JSONObject getReturnJson(List<Tuple<Long, BigDecimal>> averageDiscountList, String key) {
        // The default order is highest value first, with a percent sign, and serves the discount
        // ranking.
        List<Tuple<Long, BigDecimal>> newDataList = averageDiscountList.stream().sorted(Comparator.comparing(th -> th.item2, Comparator.reverseOrder())).limit(10).collect(Collectors.toList());
        String unit = "%";
        if("bookinadvanceddays".equals(key)){
            // For advance-booking days the order is reversed to lowest first and the unit is
            // dropped; this replaces the descending list built above.
            newDataList = averageDiscountList.stream().sorted(Comparator.comparing(th -> th.item2)).limit(10).collect(Collectors.toList());
            // Negative averages are clamped to zero only after ranking. An organization averaging
            // -2.00 still sorts ahead of one averaging 0.50, but it is shown as 0.00.
            newDataList = newDataList.stream().map(obj -> Tuple.create(obj.item1,obj.item2.compareTo(BigDecimal.ZERO)<0?BigDecimal.ZERO:obj.item2)).collect(Collectors.toList());
            unit = "";
        }
        Set<Long> orgIdSet = newDataList.stream().map(obj -> obj.item1).collect(Collectors.toSet());
        // Names are loaded in one cached query for just the ranked ids; an id missing from the
        // result is shown as "unknown".
        Map<Object, DynamicObject> orgIdMap = BusinessDataServiceHelper.loadFromCache("bos_org", "name", new QFilter[]{new QFilter("id", "in", orgIdSet)});
        JSONArray dataArray = new JSONArray();
        int rank =0;
        JSONArray refundAndChangeTop3Array = new JSONArray();
        for(Tuple<Long, BigDecimal> entry : newDataList) {
            JSONObject airData = new JSONObject();

            Long orgId = entry.item1;
            DynamicObject org = orgIdMap.get(orgId);
            rank++;
            airData.put("rank",rank);
            airData.put("deptName",org==null? "unknown" : org.getString("name"));
            // Example: an average of 87.5 is written as "87.50%" for discount, or "87.50" for
            // advance days.
            airData.put(key,entry.item2.setScale(2,RoundingMode.HALF_UP)+unit);
            dataArray.add(airData);
        }
        JSONObject returnJson = new JSONObject();
        returnJson.put("top3",refundAndChangeTop3Array);
        returnJson.put("others",dataArray);
        return returnJson;
    }


    /**
     * 处理 “退改签”业务
     * @param filterData summaryModel
     * @param param param
     * @return JSONObject
     */
    private static JSONObject dealChangeAndRefundData(List<SummaryModel> filterData,Map<String, Object> param){
        // Non-root summaries without JSON or a "deptrank-changeAndRefund" object are skipped; the
        // object must carry an integer count, and a missing count throws.
        Map<Long, Integer> changeAndRefundMap = new HashMap<>(16);
        // An atomic holder lets the lambda below update the total, even though this forEach runs
        // sequentially.
        AtomicReference<Integer> totalOrderNumCount = new AtomicReference<>(0);
        // Only the "all" entry of this map is read below, as the denominator of the rate.
        Map<String, Integer> orgAndOrderNumCount = getOrgAndOrderCountMap(filterData);
        Long rootOrg = Long.valueOf(param.get("rootOrg").toString());

        filterData.forEach(summary -> {
            String orgid = summary.getOrgId();
            if(orgid.equals(String.valueOf(rootOrg))){
                return;
            }
            JSONObject jsonObject = JSONObject.parseObject(summary.getOtherSummary());
            if(jsonObject == null){
                return;
            }
            JSONObject dataJson = jsonObject.getJSONObject(JSON_DEPT_RANK_CHANGEANDREFUND_KEY);
            if(dataJson == null){
                return;
            }
            Integer changeAndRefundOrderNums = dataJson.getInteger(JSON_CHANGEANDREFUNDORDERNUMS_KEY);
            // Counts from several rows of the same organization add up. The grand total sums every
            // non-root row's count and becomes the denominator of the percentage.
            changeAndRefundMap.merge(Long.valueOf(orgid),changeAndRefundOrderNums,Integer::sum);
            totalOrderNumCount.updateAndGet(v -> v + changeAndRefundOrderNums);
        });
        // Sorts by count, highest first, keeps ten, and collects into a LinkedHashMap so the loop
        // below follows the ranking. The merge function never runs, because the keys are already
        // unique.
        LinkedHashMap<Long, Integer> dataMap = changeAndRefundMap.entrySet().stream().sorted(Map.Entry.<Long, Integer>comparingByValue().reversed()).limit(10).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,Integer::sum,LinkedHashMap::new));
        Set<Long> orgIdSet = dataMap.keySet();
        // One cached name lookup covers all ranked ids; unmatched ids are shown as "unknown".
        Map<Object, DynamicObject> orgIdMap = BusinessDataServiceHelper.loadFromCache("bos_org", "name", new QFilter[]{new QFilter("id", "in", orgIdSet)});
        JSONArray changeAndRefundArray = new JSONArray();
        int rank = 0;
        JSONArray refundAndChangeTop3Array = new JSONArray();
        for(Map.Entry<Long, Integer> entry : dataMap.entrySet()) {
            JSONObject airData = new JSONObject();
            Long key = entry.getKey();
            DynamicObject org = orgIdMap.get(key);
            Integer orderNums = entry.getValue();
            rank++;
            airData.put("rank",rank);
            airData.put("deptName",org==null? "unknown" : org.getString("name"));
            airData.put("orders",orderNums);
            // The rate is the department's change-and-refund orders over the distinct order tags
            // of all organizations, root included. For example, 3 of 40 gives 0.0750 × 100 =
            // 7.50%. It stays "0", without a percent sign, when that total is zero.
            String rate = "0";
            if(orgAndOrderNumCount.getOrDefault("all",0)!=0){
                rate = new BigDecimal(orderNums).divide(new BigDecimal(orgAndOrderNumCount.getOrDefault("all",0)), 4, RoundingMode.HALF_UP) .multiply(new BigDecimal(100)).setScale(2,RoundingMode.HALF_UP)+"%";
            }
            airData.put("rate",rate);
            //calculate the percentage
            String percentage = "0%";
            if(totalOrderNumCount.get()!=0){
                // The percentage is the share of all non-root change-and-refund orders, rounded to
                // two decimals before scaling. So 3 of 7 gives 0.43 and "43.00%", which means
                // shares move in whole-percent steps.
                percentage = new BigDecimal(orderNums).divide(new BigDecimal(totalOrderNumCount.get()), 2, RoundingMode.HALF_UP) .multiply(new BigDecimal(100))+"%";
            }
            airData.put("percentage",percentage);

            changeAndRefundArray.add(airData);

        }
        JSONObject changeAndRefundJson = new JSONObject();
        changeAndRefundJson.put("top3",refundAndChangeTop3Array);
        changeAndRefundJson.put("others",changeAndRefundArray);
        return changeAndRefundJson;
    }


    /**
     * 获取组织和订单的数量
     * @param filterData FILTERDATA
     * @return MAP ORGID到订单数量，以及"all"到全体组织的全部订单数量
     */
    private static Map<String, Integer> getOrgAndOrderCountMap(List<SummaryModel> filterData){
        // Groups rows by organization id so that each organization's tags are gathered from all of
        // its rows.
        Map<String, List<SummaryModel>> orgGroup = filterData.stream().collect(Collectors.groupingBy(SummaryModel::getOrgId));
        Map<String, Integer> orgAndOrderNumCount = new HashMap<>(16);
        Set<String> tmpAll = new HashSet<>(16);
        for (Map.Entry<String, List<SummaryModel>> entry : orgGroup.entrySet()) {
            Set<String> allOrderSummaryTag = new HashSet<>(16);
            AtomicInteger orderNums = new AtomicInteger(0);
            for (SummaryModel summaryModel : entry.getValue()) {
                JSONObject jsonObject = JSONObject.parseObject(summaryModel.getOtherSummary());
                // Rows without JSON or without the tag array add nothing.
                if(jsonObject!=null && jsonObject.containsKey("orderNumsAndAmount")){
                    allOrderSummaryTag.addAll(new HashSet<>(jsonObject.getJSONArray("orderNumsAndAmount").stream().map(String::valueOf).collect(Collectors.toSet())));
                }
            }
            // The per-organization count uses an atomic counter because the tags are scanned in
            // parallel.
            allOrderSummaryTag.parallelStream().forEach(obj ->{
                String[] split = obj.split("\\$");
                // Tags with fewer than eleven '$'-separated fields are not counted, and a tag
                // counts only when its field at index 6 is "O".
                if(split.length < 11){
                    return;
                }
                String orderType = split[6];
                if("O".equals(orderType)){
                    orderNums.getAndAdd(1);
                }
            });

            orgAndOrderNumCount.put(entry.getKey(),orderNums.get());
            tmpAll.addAll(allOrderSummaryTag);
        }
        // "all" is the number of distinct tag strings across every organization, with no length or
        // "O" check. It can therefore exceed the sum of the per-organization counts, and a tag
        // shared by two organizations counts once.
        orgAndOrderNumCount.put("all",tmpAll.size());
        return orgAndOrderNumCount;
    }

    /**
     * Only filterData is used; allData and pageCache are ignored.
     */
    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        finalDataDeal(filterData);
        return getDataResult();
    }
    @Override
    public Handle getNext() {
        return null;
    }

}
