/*
 * Ranks a department's employees by trip spending across plane, hotel, train and vehicle orders.
 * dataFilter reads the cached, filtered finance lists for each category, collects their summary
 * IDs and queries the summary tag of each matching summary record. dataHandle splits each tag on
 * '$', takes the amount from position 1 and the user id from a position that depends on the
 * category, and adds up a total and an order count per user. It then writes the users, sorted by
 * total in descending order, as JSON under "others". Whether or not that succeeds, it always
 * queues a background task that computes and caches the not-reimbursed-orders indicator.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.departmentmanagerindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripAllExpenseAndRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

@SuppressWarnings({"unchecked"
        , "rawtypes"
})
public class TripOrgEmployeeExpenseDataProcessHandle extends TripAllExpenseAndRankDataProcessHandle implements Handle {


    private static final Log logger = LogFactory.getLog(TripOrgEmployeeExpenseDataProcessHandle.class);
    private static final String PLANE_KEY = "plane";
    private static final String HOTEL_KEY = "hotel";
    private static final String TRAIN_KEY = "train";
    private static final String VEHICLE_KEY = "vehicle";
    // Stored by setNext and returned by getNext.
    protected Handle next;

    public TripOrgEmployeeExpenseDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
    }


    @SuppressWarnings("rawtypes")
    @Override
    public Object dataFilter(Object data) {
        // getCachedDataWithFilters fills cacheMap. A category with no cached list ends up with an
        // empty ID set, so it gets an empty tag set and no query is run for it.
        Map<String, Object> cacheMap = new HashMap<>(16);
        this.getCachedDataWithFilters(cacheMap);
        Map<String, List<Object>> resultMap = (Map) cacheMap;
        // The prefix is the user id joined directly to the page id with no separator; user 100 on
        // page "abc" reads "100abc_TRIP_FINANCE_DATA_PLANE".
        String cachePrefix = RequestContext.get().getCurrUserId() + getPageCache().getPageId();
        List<Object> planeList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_PLANE", null);
        List<Object> hotelList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_HOTEL", null);
        List<Object> trainList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_TRAIN", null);
        List<Object> vehicleList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_VEHICLE", null);
        Set<Long> planeIds = returnSummaryIDs(planeList);
        Set<Long> hotelIds = returnSummaryIDs(hotelList);
        Set<Long> trainIds = returnSummaryIDs(trainList);
        Set<Long> vehicleIds = returnSummaryIDs(vehicleList);
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put(PLANE_KEY, returnSummaryTag("er_plane_summary", planeIds));
        returnMap.put(HOTEL_KEY, returnSummaryTag("er_hotel_summary", hotelIds));
        returnMap.put(TRAIN_KEY, returnSummaryTag("er_train_summary", trainIds));
        returnMap.put(VEHICLE_KEY, returnSummaryTag("er_vehicle_summary", vehicleIds));
        return returnMap;
    }


    @SuppressWarnings("rawtypes")
    @Override
    public void dataHandle(Object data) {
        // Expects the category-to-tag-set map returned by dataFilter.
        Map<String, Object> returnMap = (Map<String, Object>) data;
        try {
            Result result = getResult(returnMap);
            Map<Long, Tuple<BigDecimal, Integer>> userDataMap = new HashMap<>(result.planeSummaryTag.size());
            // Each number is the position of the user id in that category's tag. All categories
            // merge into one map keyed by user, so a user's plane and hotel orders add to a single
            // total and count.
            this.returnUserData(13, result.planeSummaryTag, userDataMap);
            this.returnUserData(10, result.hotelSummaryTag, userDataMap);
            this.returnUserData(6, result.trainSummaryTag, userDataMap);
            this.returnUserData(9, result.vehicleSummaryTag, userDataMap);
            // Users that are not found still get a ranked row, with an empty name and number.
            Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "name,number", new QFilter[]{new QFilter("id", "in", userDataMap.keySet())});
            int rank = 0;
            JSONArray returnArray = new JSONArray();

            // Ranks are 1, 2, 3 and so on in order of descending total; users with equal totals
            // still get distinct, consecutive ranks.
            for (Map.Entry<Long, Tuple<BigDecimal, Integer>> entry : userDataMap.entrySet().stream().sorted((a, b) -> b.getValue().item1.compareTo(a.getValue().item1)).collect(Collectors.toList())) {
                JSONObject cityData = new JSONObject();
                Long key = entry.getKey();
                DynamicObject user = userMap.get(key);
                Tuple<BigDecimal, Integer> value = entry.getValue();
                rank++;
                cityData.put("rank", rank);
                cityData.put("userName", user == null ? "" : user.getString("name"));
                cityData.put("userNum", user == null ? "" : user.getString("number"));
                cityData.put("totalAmount", TripBoardsUtil.formatDecimal(TripBoardsUtil.digitalProcess(value.item1)));
                cityData.put("orderCount", value.item2);
                returnArray.add(cityData);
            }

            JSONObject returnJson = new JSONObject();
            returnJson.put("others", returnArray);
            this.setDataResult(returnJson);
        } catch (Exception ex) {
            logger.error("部门看板,员工费用指标 error", ex);
        } finally {
            // Runs whether or not the ranking succeeded. It is queued on the ER_LOG_TASK pool, so
            // dataHandle returns before the secondary indicator is computed.
            ThreadService.execute(()->dealRestIndex(returnMap), TaskType.ER_LOG_TASK);
        }
    }

    // Works on a copy of the params, so the secondary handler's parameters never change this
    // handler's own map. If that handler fails, an empty map is cached in place of its result,
    // under that handler's request params.
    private void dealRestIndex(Map<String, Object> returnMap){
        Map<String, Object> newParam = new HashMap<>(this.getParam());
        Map<String, Object> trendMap = this.putParam(newParam, "org_notreimbursed_order_percent",
                "org_notreimbursed_order_result", "OVER_TRIP_ORG_NOT_REIMBURSED_ORDER");
        Handle first = new TripOrgNotReimbursedOrdersDataProcessHandle(trendMap);
        Object executeResult;
        try {
            executeResult = first.handleRequest(returnMap, this.getPageCache());
        } catch (Exception ex) {
            logger.error("执行指标异常:", ex);
            executeResult = new HashMap<>();
        }
        this.dataCachePut(executeResult, first.getRequestParam());
    }

    // A category missing from the map becomes an empty set, so returnUserData skips it without
    // error.
    protected static Result getResult(Map<String, Object> returnMap) {
        Set<String> planeSummaryTag = (Set<String>) returnMap.getOrDefault(PLANE_KEY, new HashSet<>());
        Set<String> hotelSummaryTag = (Set<String>) returnMap.getOrDefault(HOTEL_KEY, new HashSet<>());
        Set<String> trainSummaryTag = (Set<String>) returnMap.getOrDefault(TRAIN_KEY, new HashSet<>());
        Set<String> vehicleSummaryTag = (Set<String>) returnMap.getOrDefault(VEHICLE_KEY, new HashSet<>());
        return new Result(planeSummaryTag, hotelSummaryTag, trainSummaryTag, vehicleSummaryTag);
    }


    protected static class Result {
        public final Set<String> planeSummaryTag;
        public final Set<String> hotelSummaryTag;
        public final Set<String> trainSummaryTag;
        public final Set<String> vehicleSummaryTag;


        public Result(Set<String> planeSummaryTag, Set<String> hotelSummaryTag, Set<String> trainSummaryTag, Set<String> vehicleSummaryTag) {
            this.planeSummaryTag = planeSummaryTag;
            this.hotelSummaryTag = hotelSummaryTag;
            this.trainSummaryTag = trainSummaryTag;
            this.vehicleSummaryTag = vehicleSummaryTag;
        }

    }


    // The tag is split on a literal '$', which the regex has to escape. Tags too short to hold the
    // user position or the amount are skipped, and so are tags whose amount equals
    // ConvertUtil.getOrderAmountInit(). merge stores (amount, 1) for a user's first order and then
    // adds each later amount and raises the count; amounts 100 and 50 for user 7 give (150, 2). A
    // non-numeric amount or user id throws, and the exception reaches the catch in dataHandle.
    private void returnUserData(int index, Set<String> filterOrderSummaryTag, Map<Long, Tuple<BigDecimal, Integer>> userDataMap) {
        for (String summaryTag : filterOrderSummaryTag) {
            String[] split = summaryTag.split("\\$");
            if (!TripBoardsUtil.isIndexValid(split, index)) {
                continue;
            }
            if (!TripBoardsUtil.isIndexValid(split, 1)) {
                continue;
            }
            String totalAmount = split[1];
            if (new BigDecimal(totalAmount).compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                continue;
            }
            String userId = split[index];
            userDataMap.merge(Long.parseLong(userId), Tuple.create(new BigDecimal(totalAmount), 1), (exist, newData) -> {
                Integer sum = exist.item2 + 1;
                return Tuple.create(exist.item1.add(newData.item1), sum);
            });
        }
    }

    // At the first SummaryModel found, the whole list is cast and its IDs are collected, so every
    // element must then be a SummaryModel. A null list, an empty list, or a list with no
    // SummaryModel at all gives an empty set.
    private static Set<Long> returnSummaryIDs(List<Object> list) {
        if (null == list || list.isEmpty()) {
            return new HashSet<>();
        }
        Set<Long> summaryIds = new HashSet<>(list.size());
        for (Object o : list) {
            if (o instanceof SummaryModel) {
                List<SummaryModel> summaryModels = list.parallelStream().map(obj -> (SummaryModel) obj).collect(Collectors.toList());
                summaryIds.addAll(summaryModels.stream().map(SummaryModel::getId).collect(Collectors.toSet()));
                break;
            }
        }
        return summaryIds;
    }

    // Each stored tag string is wrapped in a SummaryModel, so the inherited getSummaryTag can turn
    // the rows into the tag set.
    private Set<String> returnSummaryTag(String formId, Set<Long> ids) {
        DynamicObjectCollection summaryData = this.querySummaryData(formId, ids);
        return summaryData.isEmpty() ? new HashSet<>() : getSummaryTag((List) summaryData.parallelStream().map(dynamicObject -> new SummaryModel(dynamicObject.getString("otherdatasummary_tag"))).collect(Collectors.toList()));
    }

    private DynamicObjectCollection querySummaryData(String formId, Set<Long> ids) {
        // An empty ID set returns an empty collection without running a query.
        return ids.isEmpty() ? new DynamicObjectCollection() : QueryServiceHelper.query(formId, "otherdatasummary_tag", new QFilter[]{new QFilter("id", "in", ids)});
    }


    @Override
    public void setNext(Handle next) {
        this.next = next;
    }

    // Both handleRequest overloads return null, and getRequestParam returns an empty map, so this
    // handler does no work when invoked as a chain link.
    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache){
        return null;
    }

    @Override
    public Handle getNext(){
        return this.next;
    }

    @Override
    public Map<String, Object> getRequestParam(){
        return Collections.emptyMap();
    }

    @Override
    public Object handleRequest(Map<String, Object> returnMap, IPageCache pageCache){
        return null;
    }

}
