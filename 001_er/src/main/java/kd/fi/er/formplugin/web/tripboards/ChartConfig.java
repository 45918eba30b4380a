/*
 * Mutable holder for chart settings, made only of fields with plain getters and setters and no
 * logic of its own. It groups series data (current values, optional comparison values, category
 * labels, pie data, a ready-made series list) with option maps for legend, grid, axes, tooltip and
 * title, plus a nested function list. Every field starts null (needComparison starts false), so
 * readers must handle unset values. Setters store the given array, map or list reference directly,
 * so later changes by the caller show through.
 */
package kd.fi.er.formplugin.web.tripboards;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class ChartConfig {
    private String title;
    /**
     * Only a flag: nothing here checks that comparisonName and comparisonData are set when it is
     * true.
     */
    private boolean needComparison;
    private String currentName;
    /**
     * Current values are BigDecimal while comparison and category data are plain Object arrays, so
     * element type and matching lengths are up to the code that fills them.
     */
    private BigDecimal[] currentData;
    private String comparisonName;
    private Object[] comparisonData;
    private Object[] categoryData;
    private JSONArray pieData;

    /**
     * Option maps accept any keys and values; nothing is validated or merged here.
     */
    private Map<String, Object> legendMap;
    private Map<String, Object> gridMap;
    private Map<String, Object> xAxisMap;
    private Map<String, Object> yAxisMap;
    private Map<String, Object> tooltipMap;
    private Map<String, Object> titleMap;
    /**
     * Each inner list is an untyped group of objects; no structure is enforced.
     */
    private List<List<Object>> functions;
    /**
     * Held separately from currentData and comparisonData; this class does not keep the two forms
     * in sync.
     */
    private JSONArray seriesList;

    public JSONArray getSeriesList() {
        return seriesList;
    }

    public void setSeriesList(JSONArray seriesList) {
        this.seriesList = seriesList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isNeedComparison() {
        return needComparison;
    }

    public void setNeedComparison(boolean needComparison) {
        this.needComparison = needComparison;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public BigDecimal[] getCurrentData() {
        return currentData;
    }

    public void setCurrentData(BigDecimal[] currentData) {
        this.currentData = currentData;
    }

    public String getComparisonName() {
        return comparisonName;
    }

    public void setComparisonName(String comparisonName) {
        this.comparisonName = comparisonName;
    }

    public Object[] getComparisonData() {
        return comparisonData;
    }

    public void setComparisonData(Object[] comparisonData) {
        this.comparisonData = comparisonData;
    }

    public Object[] getCategoryData() {
        return categoryData;
    }

    public void setCategoryData(Object[] categoryData) {
        this.categoryData = categoryData;
    }

    public JSONArray getPieData() {
        return pieData;
    }

    public void setPieData(JSONArray pieData) {
        this.pieData = pieData;
    }

    public Map<String, Object> getLegendMap() {
        return legendMap;
    }

    public void setLegendMap(Map<String, Object> legendMap) {
        this.legendMap = legendMap;
    }

    public Map<String, Object> getGridMap() {
        return gridMap;
    }

    public void setGridMap(Map<String, Object> gridMap) {
        this.gridMap = gridMap;
    }

    public Map<String, Object> getxAxisMap() {
        return xAxisMap;
    }

    public void setxAxisMap(Map<String, Object> xAxisMap) {
        this.xAxisMap = xAxisMap;
    }

    public Map<String, Object> getyAxisMap() {
        return yAxisMap;
    }

    public void setyAxisMap(Map<String, Object> yAxisMap) {
        this.yAxisMap = yAxisMap;
    }

    public Map<String, Object> getTooltipMap() {
        return tooltipMap;
    }

    public void setTooltipMap(Map<String, Object> tooltipMap) {
        this.tooltipMap = tooltipMap;
    }

    public Map<String, Object> getTitleMap() {
        return titleMap;
    }

    public void setTitleMap(Map<String, Object> titleMap) {
        this.titleMap = titleMap;
    }

    public List<List<Object>> getFunctions() {
        return functions;
    }

    public void setFunctions(List<List<Object>> functions) {
        this.functions = functions;
    }
}
