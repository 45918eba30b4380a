/*
 * Builds the current user's trip expense distribution for one year, then runs four more user
 * indexes on the same summary JSON. queryData reads the user's summary rows for the requested
 * year. dataHandle parses the first row's summary_tag JSON, rounds the four category amounts and
 * has TripExpenseSpreadDataProcessHandle fill the chart result. Its finally block always queues
 * dealRestIndex on a background task with the parsed node, or an empty object node. dealRestIndex
 * links the travel, plane, vehicle and not-reimbursed indexes through setNext/getNext and caches
 * each one's result under that handle's request parameters. Subclasses reuse this chain plumbing
 * and nodeIsNull, and override handleRequest(Map, IPageCache).
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.userindex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.tripindex.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripExpenseSpreadDataProcessHandle;

public class TripUserExpenseIndex extends DataProcessHandle implements Handle {
    private static final Log logger = LogFactory.getLog(TripUserExpenseIndex.class);
    /**
     * Next link in the chain, set by setNext and returned by getNext; it stays null until setNext
     * is called.
     */
    Handle handle;

    public TripUserExpenseIndex(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public String getFormId() {
        return "er_user_summary";
    }

    @Override
    public String getSelectProps() {
        return "user,summaryyear,summary_tag";
    }

    @Override
    public Object queryData(RequestContext context) {
        return QueryServiceHelper.query(this.getFormId(), this.getSelectProps(), getFilters(getParam()));
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        // Both values are compared as strings; a missing summaryyear becomes the text "null"
        // through String.valueOf.
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("user", "=", String.valueOf(currUserId));
        QFilter yearFilter = new QFilter("summaryyear", "=", String.valueOf(filterMap.get("summaryyear")));
        return new QFilter[]{userFilter, yearFilter};
    }

    @Override
    public Object dataFilter(Object o) {
        return o;
    }

    @Override
    public void dataHandle(Object o) {
        JsonNode jsonObject = JsonNodeFactory.instance.objectNode();
        try {
            // The default result (empty series, zero center text, default title) is stored before
            // any parsing, so the board still gets a complete map when there are no rows, the tag
            // is unreadable or an exception is thrown.
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("seriesData", JsonNodeFactory.instance.arrayNode());
            returnMap.put("centerText", BigDecimal.ZERO);
            returnMap.put("trip_user_expense_title", ResManager.loadKDString("商旅费用分布（元）", "TripBoard_11", "fi-er-business"));
            setDataResult(returnMap);
            if (o == null) {
                return;
            }
            DynamicObjectCollection summaryData = (DynamicObjectCollection) o;
            if (summaryData.isEmpty()) {
                return;
            }
            List<String> summaryTagData = new ArrayList<>(16);
            for (DynamicObject summaryDatum : summaryData) {
                summaryTagData.add(summaryDatum.getString("summary_tag"));
            }
            ObjectMapper objectMapper = new ObjectMapper();
            // A tag that fails to parse is logged and mapped to null, so the list keeps one entry
            // per row, and some entries may be null.
            List<JsonNode> jsonList = summaryTagData.stream().map((obj) -> {
                try {
                    return objectMapper.readTree(obj);
                } catch (Exception ex) {
                    logger.error("解析个人看板汇总标签错误:", ex);
                }
                return null;
            }).collect(Collectors.toList());
            if (jsonList.isEmpty()) {
                return;
            }
            // Only the first row's tag is used; if it failed to parse, jsonObject becomes null
            // here and the method returns with the defaults.
            jsonObject = jsonList.get(0);
            if (nodeIsNull(jsonObject)) {
                return;
            }

            // Each amount defaults to zero when its key is absent and is rounded half-up to two
            // decimals, e.g. 123.455 becomes 123.46.
            BigDecimal planeAmount = TripDataDealUtils.getValue(jsonObject, "planeAmount", BigDecimal.ZERO,JsonNode::decimalValue).setScale(2, RoundingMode.HALF_UP);
            BigDecimal hotelAmount = TripDataDealUtils.getValue(jsonObject, "hotelAmount", BigDecimal.ZERO,JsonNode::decimalValue).setScale(2, RoundingMode.HALF_UP);
            BigDecimal vehicleAmount = TripDataDealUtils.getValue(jsonObject, "vehicleAmount", BigDecimal.ZERO,JsonNode::decimalValue).setScale(2, RoundingMode.HALF_UP);
            BigDecimal trainAmount = TripDataDealUtils.getValue(jsonObject, "trainAmount", BigDecimal.ZERO,JsonNode::decimalValue).setScale(2, RoundingMode.HALF_UP);
            TripExpenseSpreadDataProcessHandle spreadDataProcessHandle = new TripExpenseSpreadDataProcessHandle(getParam());
            // The same single-unit decision drives both the amounts written into returnMap and the
            // title, which replaces the default stored under trip_user_expense_title.
            Boolean isSingleUnit = spreadDataProcessHandle.returnUnitBoolean(planeAmount,hotelAmount,trainAmount,vehicleAmount);
            spreadDataProcessHandle.dealReturnMap(planeAmount,hotelAmount,trainAmount,vehicleAmount,isSingleUnit,returnMap);
            spreadDataProcessHandle.setTitle(returnMap, isSingleUnit,"trip_user_expense_title");
            setDataResult(returnMap);
        } catch (Exception ex) {
            logger.error("执行个人看板-费用概览指标错误:", ex);
        }finally {
            // A null node is replaced with an empty one, so every child index takes its own
            // no-data path and returns its defaults; the copy is also needed because the lambda
            // only captures effectively final variables.
            JsonNode finalJsonObject = jsonObject == null ? JsonNodeFactory.instance.objectNode() : jsonObject;
            // The chain runs on an ER_LOG_TASK thread, so its cached results can appear after
            // dataHandle has returned.
            ThreadService.execute(() -> {
                dealRestIndex(finalJsonObject);
            }, TaskType.ER_LOG_TASK);
        }
    }

    /**
     * Each child gets its own parameter map from putParam with its three keys; the travel map is
     * built from newParam itself and the others from getNewParam(newParam).
     */
    public void dealRestIndex(JsonNode data){
        Map<String, Object> newParam = new HashMap<>(this.getRequestParam());
        // 出行情况
        Map<String, Object> travelParam = putParam(newParam, "user_travel_percent", "user_travel_result","over_user_travel");
        Handle first = new TripUserTravelIndex(travelParam);

        // 机票预约时长
        Map<String, Object> planeParam = putParam(getNewParam(newParam), "user_plane_percent","user_plane_result","over_user_plane");
        Handle second = new TripUserPlaneIndex(planeParam);

        // 用车合规
        Map<String, Object> vehicleParam = putParam(getNewParam(newParam), "user_vehicle_percent","user_vehicle_result","over_user_vehicle");
        Handle third = new TripUserVehicleIndex(vehicleParam);

        // 未报销订单
        Map<String, Object> notReimburseParam = putParam(getNewParam(newParam), "user_not_reim_percent", "user_not_reim_result", "over_user_not_reimburseorder");
        Handle fourth = new TripUserNotReimburseOrderIndex(notReimburseParam);

        // Order is travel, plane, vehicle, then not-reimbursed; the last one's getNext returns
        // null, which ends the loop below.
        first.setNext(second);
        second.setNext(third);
        third.setNext(fourth);
        Map<String, Object> dataMap = new HashMap<>(8);
        dataMap.put("json", data);
        // Every handler receives the same map holding the JSON under "json"; a failing handler is
        // logged and an empty map is cached in its place, so the later handlers still run.
        while (first != null) {
            Object executeResult = null;
            try {
                executeResult = first.handleRequest(dataMap, this.getPageCache());
            } catch (Exception ex) {
                logger.error("执行指标异常:", ex);
                executeResult = new HashMap<>();
            }
            this.dataCachePut(executeResult, first.getRequestParam());
            first = first.getNext();
        }
    }
    @Override
    public void setNext(Handle next) {
        this.handle = next;
    }

    @Override
    public Handle getNext() {
        return this.handle;
    }

    @Override
    public Object handleRequest(List<SummaryModel> fullSummaryData, List<SummaryModel> partSummaryData, IPageCache pageCache) {
        return null;
    }

    @Override
    public Map<String, Object> getRequestParam() {
        return getParam();
    }

    /**
     * The expense index publishes its data through dataHandle, so as a chain step it returns null;
     * subclasses override this.
     */
    @Override
    public Object handleRequest(Map<String, Object> param, IPageCache iPageCache) {
        return null;
    }

    /**
     * 判空
     */
    protected boolean nodeIsNull(JsonNode jsonNode) {
        // Jackson reports size 0 for value nodes, so a number or text node counts as empty here as
        // well as a null or empty object or array.
        return jsonNode == null || jsonNode.isEmpty();
    }
}
