/*
 * Builds the monthly car-expense line chart by reusing the plane-amount chart logic with
 * year-on-year comparison turned off, then restyling it. The map entry point pulls filterData and
 * allData from dataMap and lets the parent build the chart. It then edits the returned structure
 * in place, rotating the x-axis labels and giving the line a blue stroke with a fading area fill.
 * putAmountTitle supplies a LINE chart and a title in yuan or ten-thousand yuan.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.vehicleindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneAmountDataProcessHandle;

/**
 * 用车月结金额统计
 *
 */
public class TripVehicleAmountDataProcessHandle extends TripPlaneAmountDataProcessHandle{

    public TripVehicleAmountDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        // Turned off in the constructor, so every call on this instance skips the comparison.
        setNeedYoY(Boolean.FALSE);
    }

    /**
     * 用车无同比
     * @param filterData  筛选的订单摘要数据
     * @param allData     所有订单摘要数据
     * @param dbCache
     * @return
     */
    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache dbCache) {


        // Delegates unchanged, because year-on-year is already disabled by the constructor.
        return super.handleRequest(filterData, allData, dbCache);
    }

    //修改线条颜色
    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache dbCache){

        // Both lists are read from dataMap with unchecked casts and no presence check.
        List<SummaryModel> filterData = (List<SummaryModel>)dataMap.get("filterData");
        List<SummaryModel> allData = (List<SummaryModel>) dataMap.get("allData");

        // Calls the parent's list-based handleRequest directly; the map it returns must contain an
        // "xAxis" map and a non-empty "series" JSONArray, or the edits below throw.
        Map<String,Object> commandResultMap = (Map<String,Object>)super.handleRequest(filterData, allData, dbCache);

        Map<String,Object> xAxis = (Map<String,Object>)commandResultMap.get("xAxis");

        Map<String,Object> axisLabelMap = Maps.newHashMapWithExpectedSize(4);
        // An interval of 0 shows every month label, and the 45-degree rotation lets the labels fit
        // side by side.
        axisLabelMap.put("interval",0);
        axisLabelMap.put("rotate",45);

        xAxis.put("axisLabel",axisLabelMap);

        JSONArray seriesMap = (JSONArray)commandResultMap.get("series");
        JSONObject dataJson = seriesMap.getJSONObject(0);

        JSONObject areaStyle =  new JSONObject();
        JSONObject colorStyle =  new JSONObject();
        // Vertical gradient from (0,0) to (0,1): solid #40A9FF at the top, fading to the same blue
        // at zero opacity at the bottom.
        colorStyle.put("type","linear");
        colorStyle.put("x","0");
        colorStyle.put("y","0");
        colorStyle.put("x2","0");
        colorStyle.put("y2","1");
        JSONArray colorStops =  new JSONArray();
        JSONObject stopFirst = new JSONObject();
        stopFirst.put("offset","0");
        stopFirst.put("color","#40A9FF");

        JSONObject stopSecond = new JSONObject();
        stopSecond.put("offset","1");
        stopSecond.put("color","rgba(64,169,255,0.00)");

        colorStops.add(stopFirst);
        colorStops.add(stopSecond);

        colorStyle.put("colorStops",colorStops);
        areaStyle.put("color",colorStyle);

        // Only the first series is styled, and both its line and its point colour are set to
        // #66BAFF.
        dataJson.put("areaStyle",areaStyle);

        JSONObject itemJson = new JSONObject();
        itemJson.put("color","#66BAFF");
        dataJson.put("lineStyle",itemJson);

        itemJson = new JSONObject();
        itemJson.put("color","#66BAFF");
        dataJson.put("itemStyle",itemJson);


        return commandResultMap;
    }



    @Override
    protected Map<String,Object> putAmountTitle(boolean isIsTenThousand, ChartConfig barColorConfig) {
        // The flag picks the ten-thousand-yuan or the yuan title, which is stored under
        // v_monthly_amount_title in a new LINE chart map.
        String title = isIsTenThousand ?
                ResManager.loadKDString("用车月结金额统计（万元）", "TripBoard_42_1", "fi-er-business") :
                ResManager.loadKDString("用车月结金额统计（元）", "TripBoard_42", "fi-er-business");
        Map<String,Object> chart =  ChartFactory.createChart("LINE", barColorConfig);
        chart.put("v_monthly_amount_title",title);
        return chart;
    }
}
