/*
 * Entry handle for flight risk indicators, reading er_plane_summary rows. dataHandle turns the
 * "current" rows into summary models that carry amount, organisation, period and both tag columns.
 * It then runs a two-step chain, full-ticket usage followed by department ranking, passing the
 * same model list to each step as both filtered and full data. Each step's result is cached with
 * dataCachePut under its own request parameters, and a failing step is logged and cached as an
 * empty map. Its own handleRequest overloads return null.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.riskindex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.PlaneDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneDeptRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneFullTicketDataProcessHandle;

/**
 * 差旅风控指标-机票
 *
 */

public class TripRiskPlaneIndex extends PlaneDataProcessHandle implements Handle {

    private static final Log logger = LogFactory.getLog(TripRiskPlaneIndex.class);

    protected Handle next;

    public TripRiskPlaneIndex(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public String getFormId() {
        return "er_plane_summary";
    }

    @Override
    public String getSelectProps() {
        // Every column read when building SummaryModel in dataHandle must appear here, including
        // fullticketsummary_tag, which the hotel and vehicle entries do not load.
        return "id,summaryamount,orgid,summarystart,summaryend,orgtype,otherdatasummary_tag,fullticketsummary_tag";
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
    public void dataHandle(Object data) {
        if (data == null) {
            return;
        }
        // data must be a Map whose "current" entry is a List of DynamicObject; any other shape
        // fails the cast.
        List<DynamicObject> handleData = (List<DynamicObject>) (((Map<String, Object>) data).get("current"));
        // Constructor arguments are positional: id, summary amount, org id, start date, end date,
        // org type, other-data tag, full-ticket tag. Reordering them would silently swap fields.
        List<SummaryModel> summaryModels = handleData.parallelStream()
                .map(dynamicObject -> new SummaryModel(Long.valueOf(dynamicObject.getLong("id"))
                        , dynamicObject.getBigDecimal("summaryamount")
                        , dynamicObject.getString("orgid")
                        , dynamicObject.getDate("summarystart")
                        , dynamicObject.getDate("summaryend")
                        , dynamicObject.getString("orgtype")
                        , dynamicObject.getString("otherdatasummary_tag"),
                        dynamicObject.getString("fullticketsummary_tag")))
                .collect(Collectors.toList());
        //指标处理开始
        // 全票使用率
        Map<String, Object> fullTicketMap =
                putParam(getNewParam(getParam()), "trip_plane_fullticket_percent",
                        "trip_plane_fullticket_result", "OVER_TRIP_PLANE_FULLTICKET");
        // Each indicator gets a fresh copy of the base parameters tagged with its own percent key,
        // result key and threshold code, so cached results do not overwrite each other.
        Handle first = new TripPlaneFullTicketDataProcessHandle(fullTicketMap);
        // 部门排行
        Map<String, Object> deptRankMap =
                putParam(getNewParam(getParam()), "trip_plane_deptrank_percent",
                        "trip_plane_deptrank_result", "OVER_TRIP_PLANE_DEPTRANK");
        Handle train = new TripPlaneDeptRankDataProcessHandle(deptRankMap);
        // Linking defines the run order: full-ticket usage first, then department ranking, then
        // whatever the ranking handle's getNext returns.
        first.setNext(train);
        for (; first != null; first = first.getNext()) {
            Object executeResult;
            try {
                // The same list is passed as filterData and allData, so both indicators see
                // identical input.
                executeResult = first.handleRequest(summaryModels, summaryModels, getPageCache());
            } catch (Exception ex) {
                logger.error("执行指标异常:", ex);
                // An empty map stands in for the failed result, so caching and the next step still
                // run.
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
    public Boolean getEntrance() {
        return Boolean.TRUE;
    }
}
