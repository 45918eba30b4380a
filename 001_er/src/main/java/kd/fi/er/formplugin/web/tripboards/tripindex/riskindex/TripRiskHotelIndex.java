/*
 * Entry handle for hotel risk indicators. dataHandle takes the "current" rows from
 * er_hotel_summary, converts them to summary models and collects their tags into a map. It then
 * walks a chain of indicator handles that starts with the duplicate-order handle, storing each
 * result with dataCachePut under that handle's request parameters. A failing handle is logged and
 * cached as an empty map, so the walk goes on. This class's own handleRequest overloads return
 * null, and getEntrance marks it as a chain entry point.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.riskindex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.HotelDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.hotelindex.TripHotelDuplicateOrderDataProcessHandle;

/**
 * 差旅风控指标-酒店
 *
 */

public class TripRiskHotelIndex extends HotelDataProcessHandle implements Handle {

    private static final Log logger = LogFactory.getLog(TripRiskHotelIndex.class);

    protected Handle next;

    public TripRiskHotelIndex(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public String getFormId() {
        return "er_hotel_summary";
    }

    @Override
    public String getSelectProps() {
        // These columns are loaded for each hotel summary row, and otherdatasummary_tag is the
        // source of the tags passed to the indicators.
        return "id,orgid,otherdatasummary_tag,summaryend,summarystart,orgtype";
    }

    @Override
    public Boolean getNeedYoY() {
        return Boolean.FALSE;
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
        //指标处理开始
        // 同单住宿人分布
        Map<String, Object> duplicateOrderMap =
                putParam(getNewParam(getParam()), "trip_hotel_duplicate_order_percent",
                        "trip_hotel_duplicate_order_result", "OVER_TRIP_HOTEL_DUPLICATE_ORDER");
        // The chain here is built from a single handle; whether it runs further depends only on
        // what that handle's getNext returns.
        Handle first = new TripHotelDuplicateOrderDataProcessHandle(duplicateOrderMap);

        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("filterSummaryTag", getSummaryTag(summaryModels));
        // Filtered and full data get the same tag set, computed a second time from the same
        // models.
        dataMap.put("allSummaryTag", getSummaryTag(summaryModels));
        for (; first != null; first = first.getNext()) {
            Object executeResult;
            try {
                executeResult = first.handleRequest(dataMap, getPageCache());
            } catch (Exception ex) {
                logger.error("执行指标异常:", ex);
                // An empty map stands in for the failed result, so dataCachePut still runs and the
                // following handles are not skipped.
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
