/*
 * Drives the mobile organisation trip board. A static block registers each progress bar's result,
 * percent and container keys with shared registries, then sorts the bars into event-handling
 * groups. Clicking queryorgdata first clears the current user's cache and validates the query in
 * beforeClick. Then click resets the charts, shows every progress bar, resets the percents,
 * disables the query buttons and seeds the page cache. Bars are queried one after another along
 * the chain from returnIndexOrder, from the map bar to org_notreim_progressbar, the key
 * lastExecute returns. On query errors the error hooks show the empty line chart and re-enable
 * querydata.
 */
package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.ProgressBarConfig;
import kd.fi.er.formplugin.web.tripboards.listener.BeforeManageOrgF7SelectListener;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.TripBoardsParams;
import kd.fi.er.formplugin.web.tripboards.utils.ProgressBarEventHandler;

/**
 * 管理看板mob页
 */
public class TripOrgBoardMobPlugin extends TripFinanceBoardMobPlugin {
	
	// 进度条key
	private final static String[] ORG_PROGRESS_BAR_MOB_KEYS = {"p_expense_progressbar_mob",
			"h_expense_progressba_mob",
			"t_expense_progressba_mob", "v_expense_progressbar_mob", "expense_progressbar_mob",
			"map_progressbar_mob", "yoy_progressbar_mob", "org_user_progressbar", "org_notreim_progressbar"};
	
	// 百分比key
	private final static String[] ORG_PERCENTS_MOB_KEYS = {"org_user_expense_percent", "plane_task_percent", "train_task_percent",
			"org_notreimbursed_order_percent", "hotel_task_percent", "vehicle_task_percent",
			"expense_task_percent", "yoy_task_percent", "map_task_percent"};
	
	private static final Log logger = LogFactory.getLog(TripOrgBoardMobPlugin.class);

	/**
	 * Index chain built on the first returnIndexOrder call, then shared by every instance of this
	 * plugin.
	 */
	private static Map<String, String[]> orgMobIndexOrderMap;
	
	static {
		//组织看板动态进度条参数静态初始化map
		Map<String, TripBoardsParams> extBarConfigParamMap = new HashMap<>(16);
		// Each entry maps a bar key to its result key, percent key, the container
		// toggleProgressBarsVisibility shows while loading (fourth argument) and the one it shows
		// afterwards (fifth). The static block runs once per class load, so these registrations
		// are shared by all pages.
		extBarConfigParamMap.put("p_expense_progressbar_mob", new TripBoardsParams("", "plane_result", "plane_task_percent", "p_flex_progressbar_mob", "plane_expense_flex_mob", "", "", null));
		extBarConfigParamMap.put("t_expense_progressba_mob", new TripBoardsParams("", "train_result", "train_task_percent", "t_flex_progressbar_mob", "train_expense_flex_mob", "", "", null));
		extBarConfigParamMap.put("h_expense_progressba_mob", new TripBoardsParams("", "hotel_result", "hotel_task_percent", "h_flex_progressbar_mob", "hotel_expense_flex_mob", "", "", null));
		// The vehicle entry's trailing list names two containers, the down flex and the pie flex,
		// and toggleProgressBarsVisibility hides both while bars show.
		extBarConfigParamMap.put("v_expense_progressbar_mob", new TripBoardsParams("", "vehicle_result", "vehicle_task_percent", "v_flex_progressbar_mob", "v_expense_down_flex_mob", "v_expense_custom_mob", "", null, true, Arrays.asList("v_expense_down_flex_mob", "v_pie_flex_mob"))); // 此外加了饼图
		extBarConfigParamMap.put("expense_progressbar_mob", new TripBoardsParams("", "trip_expense_result", "expense_task_percent", "trip_flex_progressbar_mob", "trip_expensepie_flex_mob", "trip_expense_custom_mob", "", null));
		// Only the year-on-year entry carries querydata, the same key that extraDisabledKey
		// returns and that the error hooks re-enable.
		extBarConfigParamMap.put("yoy_progressbar_mob", new TripBoardsParams("", "yoy_result", "yoy_task_percent", "yoy_flex_progressbar_mob", "yoy_anal_flex_mob", "expense_pre_anlybar_mob", "", null, true, "querydata", null));
		extBarConfigParamMap.put("map_progressbar_mob", new TripBoardsParams("", "map_result", "map_task_percent", "map_flex_progress_mob", "map_total_flex_mob", "", "", null));
		// The configs are registered before the grouping below. The groups cover every configured
		// key except map_progressbar_mob: expense is custom, yoy is chart-only, plane, hotel and
		// train are text-only, and vehicle is text plus chart.
		ProgressBarConfig.registerProgressBarConfig(extBarConfigParamMap);
		
		//注册自定义事件的动态进度条index
		ProgressBarEventHandler.registerCustomIndexList(Collections.singletonList("expense_progressbar_mob"));
		
		//注册仅有百分比和图表的动态条indexlist
		ProgressBarEventHandler.registerOnlyChartIndexList(Collections.singletonList("yoy_progressbar_mob"));
		
		// 注册文字提示事件的index列表
		ProgressBarEventHandler.registerOnlyTextIndexList(Arrays.asList("p_expense_progressbar_mob", "h_expense_progressba_mob", "t_expense_progressba_mob"));
		
		//注册文字提示 + 图表事件的index列表
		ProgressBarEventHandler.registerTextAndChartIndexList(Collections.singletonList("v_expense_progressbar_mob"));
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		// Bar listeners are registered before the click and F7 listeners; the F7 listener receives
		// this page's cache.
		this.progressBarHandler.registerProgressBars();
		// 注册点击事件
		addClickListeners("queryorgdata");
		// 注册组织f7事件
		OrgEdit orgF7 = this.getControl("org_mob");
		// The org field may be absent from the form, so the F7 listener is attached only when the
		// control is found.
		if (orgF7 != null) {
			orgF7.addBeforeF7SelectListener(new BeforeManageOrgF7SelectListener(this.getPageCache()));
		}
	}
	
	
	
	/**
	 * 点击前，缓存清除
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		// The event source is cast to Button, so a click from any other control type would throw
		// ClassCastException here.
		Button btn = (Button) evt.getSource();
		String itemKey = btn.getKey();
		// 查询按钮
		if ("queryorgdata".equals(itemKey)) {
			// 清除当前用户缓存
			long currUserId = RequestContext.get().getCurrUserId();
			// The cache is cleared before validation, so it stays cleared even when validateQuery
			// fails and the click is cancelled.
			cacheManagerHelper.clearUserCache(currUserId, this.getPageCache());
			if (!this.eventValidator.validateQuery()) { //校验不通过则取消
				evt.setCancel(true);
			}
		}
	}

	
	/**
	 * 点击触发事件
	 */
	@Override
	public void click(EventObject evt) {
		// The parent handler runs first for every clicked key, before the organisation query steps
		// below.
		super.click(evt);
		
		// For queryorgdata the page type is cached under page id + tenant id + page_type, e.g.
		// page P and tenant T give the key PTpage_type with value mob. The bars are then shown and
		// reset before the page cache is initialised last.
		Button btn = (Button) evt.getSource();
		String itemKey = btn.getKey();
		// 查询按钮
		if ("queryorgdata".equals(itemKey)) {
			// 缓存页面类型
			CacheManager.putSimpleDataCache(this.getPageCache().getPageId() + RequestContext.get().getTenantId() + "page_type", "mob");
			// 折线图清除
			clearChartData(Collections.singletonList("expense_pre_anlybar_mob"));
			// 显示进度条
			toggleProgressBarsVisibility(Boolean.TRUE);
			// 设置百分比初始值
			progressBarHandler.setOriginPercent();
			// 按钮控制
			this.disableButtons(false, itemKey, "querydata");
			
			// 折线图初始隐藏
			this.viewManager.setViewVisibility(Boolean.FALSE, "customline_mob");
			// 显示可切换区域
			this.viewManager.setViewVisibility(Boolean.TRUE, "traveloverview_mob");
			// Both switchable areas get null custom data after their visibility is set.
			this.setNullForCustom("traveloverview_mob");
			this.setNullForCustom("customline_mob");
			
			// 初始化pageCache查询数据
			initializePageCacheForQuery();
		}
		
	}


	@Override
	protected void toggleProgressBarsVisibility(boolean isVisible) {
		// The nine bar containers take isVisible and the eleven result containers, including
		// null_data_yoy_org, take the opposite, so one call switches the board between loading and
		// results.
		this.viewManager.setViewVisibility(isVisible, "p_flex_progressbar_mob", "h_flex_progressbar_mob",
				"t_flex_progressbar_mob", "v_flex_progressbar_mob", "trip_flex_progressbar_mob",
				"map_flex_progress_mob", "yoy_flex_progressbar_mob", "org_user_expense_pro_flex",
				"org_notreim_pro_flex");
		this.viewManager.setViewVisibility(!isVisible, "plane_expense_flex_mob", "hotel_expense_flex_mob",
				"train_expense_flex_mob", "v_pie_flex_mob", "v_expense_down_flex_mob", "trip_expensepie_flex_mob",
				"map_total_flex_mob", "yoy_anal_flex_mob", "org_user_expense_flex", "org_notreim_flex",
				"null_data_yoy_org");
	}


	@Override
	public String[] getProgressBarKeys() {
		// Returns the static array itself, so a caller that writes into it changes it for every
		// instance.
		return ORG_PROGRESS_BAR_MOB_KEYS;
	}

	@Override
	public String[] getPercentsKeys() {
		return ORG_PERCENTS_MOB_KEYS;
	}

	
	@Override
	public Map<String, String[]> returnIndexOrder() {
		// Built once; every later call returns the same map.
		if (orgMobIndexOrderMap != null) {
			return orgMobIndexOrderMap;
		}
		// key为当前index，value存储下一个要查询的index信息
		Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
		
		// Each value holds the next index name, the next bar key, a string flag and a key.
		// LinkedHashMap keeps the chain order: map, yoy, vehicle, plane, hotel, train, expense,
		// org user, not reimbursed.
		indexOrder.put("map_progressbar_mob", new String[]{"YOY", "yoy_progressbar_mob", "false", ""});
		indexOrder.put("yoy_progressbar_mob", new String[]{"VEHICLE", "v_expense_progressbar_mob", "false", ""});
		indexOrder.put("v_expense_progressbar_mob", new String[]{"PLANE", "p_expense_progressbar_mob", "false", ""});
		indexOrder.put("p_expense_progressbar_mob", new String[]{"HOTEL", "h_expense_progressba_mob", "false", ""});
		indexOrder.put("h_expense_progressba_mob", new String[]{"TRAIN", "t_expense_progressba_mob", "false", ""});
		indexOrder.put("t_expense_progressba_mob", new String[]{"EXPENSE_SPREAD", "expense_progressbar_mob", "false", ""});
		indexOrder.put("expense_progressbar_mob", new String[]{"ORG_EMPLOYEE_EXPENSE_TOTAL", "org_user_progressbar", "false", ""});
		indexOrder.put("org_user_progressbar", new String[]{"ORG_NOT_REIMBURSED_ORDER", "org_notreim_progressbar", "false", ""});
		// The last bar has no successor, flag true and the query button key queryorgdata.
		indexOrder.put("org_notreim_progressbar", new String[]{"", "", "true", "queryorgdata"});
		orgMobIndexOrderMap = indexOrder;
		return indexOrder;
	}

	
	/**
	 * 返回组织看板组织控件key
	 */
	@Override
	public String returnOrgKey() {
		return "org_mob";
	}

	/**
	 * 返回组织看板开始时间key
	 */
	@Override
	public String returnStartDateKey() {
		return "dataperiod_startdate_mob";
	}

	/**
	 * 返回组织看板结束时间key
	 */
	@Override
	public String returnEndDateKey() {
		return "dataperiod_enddate_mob";
	}

	/**
	 * 返回最后执行的进度条key
	 */
	@Override
	protected String lastExecute() {
		// Same key as the terminal entry of the chain in returnIndexOrder.
		return "org_notreim_progressbar";
	}
	
	
	/**
	 * 组织看板额外禁用的查询按钮key
	 */
	@Override
	protected String extraDisabledKey() {
		return "querydata";
	}
	
	
	/**
	 * 第一个动态进度条查询异常时的展示
	 * 1. 显示动态进度条
	 * 2. 显示为空折线图
	 */
	@Override
	protected void firstQueryErrFun() {
		// 动态进度条展示
		super.firstQueryErrFun();
		// 为空折线图展示
		this.viewManager.setViewVisibility(true, "null_data_yoy_org");
		// After the inherited handling, the year-on-year chart is swapped for its empty
		// placeholder. querydata is then re-enabled by passing true to disableButtons, the
		// opposite of the false passed when the query starts.
		this.viewManager.setViewVisibility(false, "yoy_anal_flex_mob");
		disableButtons(true, extraDisabledKey());
	}
	
	
	/**
	 * 进度条查询异常情况下的展示逻辑
	 */
	@Override
	protected void onProgressErrFun(ProgressEvent progressEvent, Exception ex) {
		// Same display as firstQueryErrFun, after the inherited handler has run with the event and
		// exception.
		super.onProgressErrFun(progressEvent, ex);
		// 为空折线图展示
		this.viewManager.setViewVisibility(true, "null_data_yoy_org");
		this.viewManager.setViewVisibility(false, "yoy_anal_flex_mob");
		disableButtons(true, extraDisabledKey());
	}
}
