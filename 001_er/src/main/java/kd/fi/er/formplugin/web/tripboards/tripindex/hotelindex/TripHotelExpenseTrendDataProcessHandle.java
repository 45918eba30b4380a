/*
 * Produces the hotel cost trend line chart by reusing the plane amount handler, with hotel titles
 * and year-over-year comparison turned off. The map-based handleRequest, called by the chain in
 * TripHotelExpenseOrgDataProcessHandle, reads the "filterData" and "allData" lists placed there
 * and delegates to the parent's three-argument handleRequest. The overridden putAmountTitle picks
 * the yuan or ten-thousand-yuan title and wraps the config as a LINE chart.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.hotelindex;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneAmountDataProcessHandle;

/**
 * 酒店费用趋势分析
 */
public class TripHotelExpenseTrendDataProcessHandle extends
                                                     TripPlaneAmountDataProcessHandle {

    public TripHotelExpenseTrendDataProcessHandle(final Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData,
                                List<SummaryModel> allData, final IPageCache pageCache) {
        return super.handleRequest(filterData, allData, pageCache);
    }
    /**
     * 根据类型填充标题
     * @param isNumberFormatter 是否以万元显示
     * @param barConfig 图表配置
     * @return 折线图数据
     */
    @Override
    protected Map<String, Object> putAmountTitle(final boolean isNumberFormatter, final ChartConfig barConfig) {
        final String title = isNumberFormatter ?
            ResManager.loadKDString("酒店费用整体趋势分析（万元）",
                    "TripBoard_37_1", "fi-er-business", new Object[0])
            : ResManager.loadKDString("酒店费用整体趋势分析（元）",
                    "TripBoard_37", "fi-er-business", new Object[0]);

        // The config arrives as barConfig but is rendered as a LINE chart, and the title is stored
        // in the same map as the chart.
        final Map<String, Object> chart = ChartFactory.createChart("LINE", barConfig);
        chart.put("h_trend_title",title);
        return chart;
    }

    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache pageCache) {
        // These are unchecked casts: both values must be List<SummaryModel>, as getResult produces
        // them.
        List<SummaryModel> filterData = (List<SummaryModel>) dataMap.get("filterData");
        List<SummaryModel> allData = (List<SummaryModel>) dataMap.get("allData");
        return super.handleRequest(filterData, allData, pageCache);
    }
}
