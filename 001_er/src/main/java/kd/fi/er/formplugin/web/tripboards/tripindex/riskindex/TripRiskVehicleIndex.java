/*
 * Entry handle for ride-hailing risk indicators, reading er_vehicle_summary rows. dataHandle
 * converts the "current" rows to summary models, gathers their tags once and places that set in a
 * map under both the filter and the all key. A two-step chain, duplicate bookings followed by
 * distance ranking, receives that map. Each step's result is cached with dataCachePut under its
 * own parameters, and a failing step is logged and replaced by an empty map so the walk continues.
 * This class's own handleRequest overloads return null.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.riskindex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.VehicleDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.vehicleindex.TripVehicleDistanceRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.vehicleindex.TripVehicleDuplicateOrderDataProcessHandle;

/**
 * 差旅风控指标-用车
 *
 */

public class TripRiskVehicleIndex extends VehicleDataProcessHandle implements Handle {

    private static final Log logger = LogFactory.getLog(TripRiskVehicleIndex.class);

    protected Handle next;

    public TripRiskVehicleIndex(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public String getFormId() {
        return "er_vehicle_summary";
    }

    @Override
    public String getSelectProps() {
        return "id,otherdatasummary_tag,orgid,summarystart,summaryend";
    }

    @Override
    public void dataHandle(Object data) {
        if (data == null) {
            return;
        }
        // data must be a Map whose "current" entry is a List of DynamicObject; any other shape
        // fails the cast.
        List<DynamicObject> handleData = (List<DynamicObject>) (((Map<String, Object>) data).get("current"));
        List<SummaryModel> summaryModels = convertSummaryModel(handleData);
        // The tag set is computed once, and the same instance serves as both filtered and full
        // data.
        Set<String> summaryTag = getSummaryTag(summaryModels);

        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("filterSummaryTag", summaryTag);
        dataMap.put("allSummaryTag", summaryTag);

        //指标处理开始
        // 重复叫车
        Map<String, Object> duplicateOrderMap =
                putParam(getNewParam(getParam()), "trip_vehicle_duplicate_order_percent",
                        "trip_vehicle_duplicate_order_result", "OVER_TRIP_VEHICLE_DUPLICATE_ORDER");
        // Each indicator receives its own copy of the base parameters with its percent key, result
        // key and threshold code, keeping cached results apart.
        Handle first = new TripVehicleDuplicateOrderDataProcessHandle(duplicateOrderMap);
        //第三方网约车里程区间
        Map<String, Object> distanceRankMap =
                putParam(getNewParam(getParam()), "trip_vehicle_distance_rank_percent",
                        "trip_vehicle_distance_rank_result", "OVER_TRIP_VEHICLE_DISTANCE_RANK");
        Handle train = new TripVehicleDistanceRankDataProcessHandle(distanceRankMap);
        // Linking sets the order: duplicate bookings, then distance ranking, then whatever the
        // ranking handle's getNext returns.
        first.setNext(train);
        for (; first != null; first = first.getNext()) {
            Object executeResult;
            try {
                // Both indicators use the map-based handleRequest overload, so they read tags
                // rather than summary models.
                executeResult = first.handleRequest(dataMap, getPageCache());
            } catch (Exception ex) {
                logger.error("执行指标异常:", ex);
                // An empty map stands in for the failed result, so dataCachePut still runs and the
                // next indicator still executes.
                executeResult = new HashMap<String, Object>();
            }
            dataCachePut(executeResult, first.getRequestParam());
        }
    }

    @Override
    public Boolean getNeedCache() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean getNeedYoY() {
        return Boolean.FALSE;
    }

    @Override
    public void setNext(Handle next) {
        this.next = next;
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        return null;
    }

    @Override
    public Handle getNext() {
        return next;
    }

    @Override
    public Map<String, Object> getRequestParam() {
        return getParam();
    }

    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache pageCache) {
        return null;
    }

    @Override
    public Boolean getEntrance() {
        return Boolean.TRUE;
    }

}
