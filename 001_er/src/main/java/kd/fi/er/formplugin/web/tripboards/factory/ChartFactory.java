/*
 * Builds the option maps that describe a bar or pie chart from a ChartConfig. createChart picks a
 * builder by type, and each builder fills the chart sections (axes, series, legend, grid, tooltip,
 * title) from the config. Where the config leaves a section null, a private default builder
 * supplies it, so a caller can override any single section and keep the rest. "LINE" shares the
 * bar builder, so it gets the same layout unless the config supplies its own series.
 */
package kd.fi.er.formplugin.web.tripboards.factory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;

import kd.fi.er.formplugin.web.tripboards.ChartConfig;

/**
 * @Description 用于创建简单常用的图表
 */
public class ChartFactory {
	
	/**
	 * 简化图表创建
	 *
	 * @param type   图表类型（支持 "BAR"、"LINE" 和 "PIE"）
	 * @param config 图表配置
	 */
	public static Map<String, Object> createChart( String type, ChartConfig config) {
		// Matching is case-sensitive, so "bar" in lower case falls to the default branch and
		// throws IllegalArgumentException; a null type throws NullPointerException from the string
		// switch.
		switch (type) {
			case "BAR":
			case "LINE":
				return createBarChart(config);
			case "PIE":
				return createPieChart(config);
			default:
				throw new IllegalArgumentException("Unsupported chart type: " + type);
		}
	}
	
	/**
	 * The default layout uses a value x axis and a category y axis, which gives horizontal bars;
	 * the grid section is set only here and not for pies.
	 */
	private static Map<String, Object> createBarChart(ChartConfig config) {
		Map<String, Object> commandMap = Maps.newHashMapWithExpectedSize(16);
		//x轴
		Map<String, Object> xAxisMap = config.getxAxisMap() != null ? config.getxAxisMap() : defaultXAxisMap();
		commandMap.put("xAxis", xAxisMap);
		
		//y轴
		Map<String, Object> yAxisMap = config.getyAxisMap() != null ? config.getyAxisMap() : defaultYAxisMap(config.getCategoryData());
		commandMap.put("yAxis", yAxisMap);
		
		//系列
		JSONArray seriesArray = config.getSeriesList() != null ? config.getSeriesList() : createBarSeries(config);
		commandMap.put("series", seriesArray);
		
		//图例
		Map<String, Object> legendMap = config.getLegendMap() != null ? config.getLegendMap() : defaultLegendMap("horizontal", "10%");
		commandMap.put("legend", legendMap);

		//网格
		Map<String, Object> gridMap = config.getGridMap() != null ? config.getGridMap() : defaultGridMap();
		commandMap.put("grid", gridMap);
		
		//提示框
		Map<String, Object> tooltipMap = config.getTooltipMap() != null ? config.getTooltipMap() : defaultTooltipMap();
		commandMap.put("tooltip", tooltipMap);
		
		//标题
		Map<String, Object> titleMap = config.getTitleMap() != null ? config.getTitleMap() : defaultTitleMap(config.getTitle());
		commandMap.put("title", titleMap);
		
		// The "functions" key is left out entirely when null rather than stored as null.
		if (config.getFunctions() != null) {
			commandMap.put("functions", config.getFunctions());
		}
		
		return commandMap;
	}
	
	/**
	 * Pie output has no axes or grid, only legend, series, tooltip, title and optional functions.
	 */
	private static Map<String, Object> createPieChart(ChartConfig config) {
		Map<String, Object> commandMap = Maps.newHashMapWithExpectedSize(16);
		
		//图例
		Map<String, Object> legendMap = config.getLegendMap() != null ? config.getLegendMap() :
				defaultLegendMap("vertical", "20%");
		 commandMap.put("legend", legendMap);
		
		//系列
		JSONArray seriesMap = config.getSeriesList() != null ? config.getSeriesList() : defaultPieSeriesMap(config.getPieData());
		 commandMap.put("series", seriesMap);
		
		//提示框
		Map<String, Object> tooltipMap = config.getTooltipMap() != null ? config.getTooltipMap() : defaultTooltipMap();
		commandMap.put("tooltip", tooltipMap);
		
		//标题
		Map<String, Object> titleMap = config.getTitleMap() != null ? config.getTitleMap() : defaultTitleMap(config.getTitle());
		commandMap.put("title", titleMap);
		
		if (config.getFunctions() != null) {
			commandMap.put("functions", config.getFunctions());
		}
		
		return commandMap;
	}
	
	private static Map<String, Object> defaultXAxisMap() {
		Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(16);
		xAxisMap.put("type", "value");
		return xAxisMap;
	}
	
	/**
	 * categoryData goes in as given and may be null; inverse is set to true.
	 */
	private static Map<String, Object> defaultYAxisMap(Object[] categoryData) {
		Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(16);
		yAxisMap.put("type", "category");
		yAxisMap.put("data", categoryData);
		yAxisMap.put("axisLabel", defaultAxisLabelMap());
		yAxisMap.put("inverse", true);
		return yAxisMap;
	}
	
	/**
	 * The current series always comes first, and the comparison series is appended only when
	 * isNeedComparison is true. For example, with comparison on, the array holds two entries, each
	 * capped at barMaxWidth 20.
	 */
	private static JSONArray createBarSeries(ChartConfig config) {
		JSONArray seriesArray = new JSONArray();
		JSONObject seriesJsonCurrent = new JSONObject();
		seriesJsonCurrent.put("name", config.getCurrentName());
		seriesJsonCurrent.put("type", "bar");
		seriesJsonCurrent.put("data", config.getCurrentData());
		seriesJsonCurrent.put("barMaxWidth", 20);
		seriesArray.add(seriesJsonCurrent);
		
		if (config.isNeedComparison()) {
			JSONObject seriesJsonComparison = new JSONObject();
			seriesJsonComparison.put("name", config.getComparisonName());
			seriesJsonComparison.put("type", "bar");
			seriesJsonComparison.put("data", config.getComparisonData());
			seriesJsonComparison.put("barMaxWidth", 20);
			seriesArray.add(seriesJsonComparison);
		}
		return seriesArray;
	}
	
	/**
	 * Wraps a single pie series in an array holding two radius values and a center point; slice
	 * labels and label lines are hidden.
	 */
	private static JSONArray defaultPieSeriesMap(JSONArray pieData) {
		JSONArray jsonArray = new JSONArray();
		Map<String, Object> seriesMap = Maps.newHashMapWithExpectedSize(16);
		seriesMap.put("radius", new String[]{"60%", "70%"});
		seriesMap.put("center", new String[]{"30%", "50%"});
		seriesMap.put("data", pieData);
		seriesMap.put("type", "pie");
		seriesMap.put("label", defaultLabelMap());
		seriesMap.put("labelLine", defaultLabelLineMap());
		jsonArray.add(seriesMap);
		return jsonArray;
	}
	
	private static Map<String, Object> defaultLegendMap(String orient, String position) {
		Map<String, Object> legendMap = Maps.newHashMapWithExpectedSize(16);
		legendMap.put("orient", orient);
		legendMap.put("right", position);
		legendMap.put("show", true);
		return legendMap;
	}
	
	private static Map<String, Object> defaultGridMap() {
		Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(16);
		gridMap.put("left", "5%");
		gridMap.put("right", "10%");
		gridMap.put("top", "5%");
		gridMap.put("bottom", "2%");
		gridMap.put("height", "75%");
		return gridMap;
	}
	
	/**
	 * Both chart types use this default, so the same item-triggered tooltip format is applied to
	 * bars and pies.
	 */
	private static Map<String, Object> defaultTooltipMap() {
		Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
		toolTipMap.put("show", true);
		toolTipMap.put("trigger", "item");
		toolTipMap.put("formatter", "{b}<br/>{c} ({d}%)");
		return toolTipMap;
	}
	
	/**
	 * The title text may be null; position is fixed at 22% from the left and vertically middle.
	 */
	private static Map<String, Object> defaultTitleMap(String title) {
		Map<String, Object> titleMap = Maps.newHashMapWithExpectedSize(8);
		titleMap.put("left", "22%");
		titleMap.put("top", "middle");
		titleMap.put("text", title);
		return titleMap;
	}
	
	private static Map<String, Object> defaultLabelMap() {
		Map<String, Object> labelMap = Maps.newHashMapWithExpectedSize(4);
		labelMap.put("show", false);
		return labelMap;
	}
	
	private static Map<String, Object> defaultLabelLineMap() {
		Map<String, Object> labelLineMap = Maps.newHashMapWithExpectedSize(4);
		labelLineMap.put("show", false);
		return labelLineMap;
	}
	
	/**
	 * The formatter is JavaScript source kept as a string; labels longer than 5 characters are cut
	 * to the first 5 plus "...", so "Shanghai" becomes "Shang...".
	 */
	private static Map<String, Object> defaultAxisLabelMap() {
		Map<String, Object> axisLabelMap = Maps.newHashMapWithExpectedSize(4);
		axisLabelMap.put("formatter", "function(value) {\n" +
				"    return value.length > 5 ? value.slice(0, 5) + '...' : value; }");
		axisLabelMap.put("interval", "auto");
		return axisLabelMap;
	}
	
}
