/*
 * Drives the mobile personal trip board, which loads one year of data on the userboards tab. The
 * static block registers five bar configs and creates five dynamic index enums, binding all of
 * them to one TripUserBoardsIndexStrategy, then sorts the bars into event groups. Queries start
 * from afterCreateNewData, tabSelected or a year change in propertyChanged, and each goes through
 * queryUserData. That method records the queried year under hasQuery, so a tab switch skips
 * re-querying the same year. Bars then run along the returnIndexOrder chain, starting from
 * USER_MOB_EXPENSE in designFirstProgress, with the year field disabled while the query runs.
 */
package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.ProgressBarConfig;
import kd.fi.er.formplugin.web.tripboards.model.TripBoardsParams;
import kd.fi.er.formplugin.web.tripboards.service.DynamicEnum;
import kd.fi.er.formplugin.web.tripboards.service.impl.TripUserBoardsIndexStrategy;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;
import kd.fi.er.formplugin.web.tripboards.utils.ProgressBarEventHandler;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

public class TripUserMobPlugin extends TripFinanceBoardMobPlugin {
	
	// 进度条
	private final static String[] USER_PROGRESS_BAR_MOB_KEYS = {"user_expense_progressbar", "user_travel_progressbar",
			"user_plane_progressbar", "user_vehicle_progressbar", "user_not_reim_progressbar"};
	
	// 百分比
	private final static String[] USER_PERCENTS_MOB_KEYS = {"user_expense_percent", "user_travel_percent", "user_plane_percent",
			"user_vehicle_percent", "user_not_reim_percent"};
	
	private static final Log logger = LogFactory.getLog(TripUserMobPlugin.class);

	/**
	 * Index chain built on first use and then shared by every instance of this plugin.
	 */
	private static Map<String, String[]> userMobIndexOrderMap;
	
	static {
		// 个人看板动态进度条参数静态初始化map
		Map<String, TripBoardsParams> extBarConfigParamMap = new HashMap<>(16);
		// As on the org board, the fourth argument is the container shown while loading and the
		// fifth the one shown afterwards, matching toggleProgressBarsVisibility.
		extBarConfigParamMap.put("user_expense_progressbar", new TripBoardsParams("", "user_expense_result", "user_expense_percent", "user_progressbar_expense", "user_expensepie_flex", "user_expense_custom", "", null));
		extBarConfigParamMap.put("user_travel_progressbar", new TripBoardsParams("", "user_travel_result", "user_travel_percent", "user_travel_progress_flex", "user_travel_content", "", "", null));
		extBarConfigParamMap.put("user_plane_progressbar", new TripBoardsParams("", "user_plane_result", "user_plane_percent", "user_plane_progress_flex", "user_plane_content", "", "", null));
		// The vehicle entry's trailing list names its custom control user_vehicle_custom.
		extBarConfigParamMap.put("user_vehicle_progressbar", new TripBoardsParams("", "user_vehicle_result", "user_vehicle_percent", "user_vehicl_progress_flex", "user_vehicle_content", "user_vehicle_custom", "", null, true, Collections.singletonList("user_vehicle_custom")));
		extBarConfigParamMap.put("user_not_reim_progressbar", new TripBoardsParams("", "user_not_reim_result", "user_not_reim_percent", "user_notreim_pro_flex", "user_not_reim_content", "notreimcustom", "", null));
		ProgressBarConfig.registerProgressBarConfig(extBarConfigParamMap);
		
		// 个人看板动态index枚举
		DynamicEnum userMobExpenseEnum = DynamicEnum.of("USER_MOB_EXPENSE");
		// These five names are the index names used in returnIndexOrder and designFirstProgress.
		// All five are registered to one shared strategy instance.
		DynamicEnum userMobTravelEnum = DynamicEnum.of("USER_MOB_TRAVEL");
		DynamicEnum userMobPlaneEnum = DynamicEnum.of("USER_MOB_PLANE");
		DynamicEnum userMobVehicleEnum = DynamicEnum.of("USER_MOB_VEHICLE");
		DynamicEnum userMobNotReimEnum = DynamicEnum.of("USER_MOB_NOT_REIM");
		
		// 注册策略到工厂
		DataProcessUtils.registerStrategyMap(Arrays.asList(userMobExpenseEnum,
				userMobTravelEnum, userMobPlaneEnum, userMobVehicleEnum, userMobNotReimEnum),
				new TripUserBoardsIndexStrategy());
		
		//注册自定义事件的动态进度条index
		ProgressBarEventHandler.registerCustomIndexList(Arrays.asList("user_expense_progressbar","user_not_reim_progressbar"));
		
		// 注册文字提示事件的index列表
		ProgressBarEventHandler.registerOnlyTextIndexList(Arrays.asList("user_travel_progressbar", "user_plane_progressbar"));
		
		//注册文字提示 + 图表事件的index列表
		ProgressBarEventHandler.registerTextAndChartIndexList(Collections.singletonList("user_vehicle_progressbar"));
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		// Besides the bars, only the tab listener is added; year changes arrive through
		// propertyChanged.
		this.progressBarHandler.registerProgressBars();
		// 注册tab事件
		Tab tab = this.getControl("tabap");
		// The tab control may be absent, in which case tab switches trigger no query.
		if (tab != null) {
			tab.addTabSelectListener(this);
		}
	}
	
	
	@Override
	public String[] getProgressBarKeys() {
		return USER_PROGRESS_BAR_MOB_KEYS;
	}

	@Override
	public String[] getPercentsKeys() {
		return USER_PERCENTS_MOB_KEYS;
	}
	
	
	@Override
	public Map<String, String[]> returnIndexOrder() {
		// Built once; later calls return the same map.
		if (userMobIndexOrderMap != null) {
			return userMobIndexOrderMap;
		}
		// key为当前index，value存储下一个要查询的index信息
		Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
		
		// Chain order is expense, travel, plane, vehicle, not reimbursed. Each value gives the
		// next index name, its bar key, a string flag and a key.
		indexOrder.put("user_expense_progressbar", new String[]{"USER_MOB_TRAVEL", "user_travel_progressbar", "false", ""});
		indexOrder.put("user_travel_progressbar", new String[]{"USER_MOB_PLANE", "user_plane_progressbar", "false", ""});
		indexOrder.put("user_plane_progressbar", new String[]{"USER_MOB_VEHICLE", "user_vehicle_progressbar", "false", ""});
		indexOrder.put("user_vehicle_progressbar", new String[]{"USER_MOB_NOT_REIM", "user_not_reim_progressbar", "false", ""});
		// The terminal entry has no successor, flag true and the key useryear, the field that
		// queryUserData disables.
		indexOrder.put("user_not_reim_progressbar", new String[]{"", "", "true", "useryear"});
		userMobIndexOrderMap = indexOrder;
		return indexOrder;
	}

	
	/**
	 * 个人看板用
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Queries only when the form opens on the userboards tab; other tabs wait for tabSelected.
		Tab tab = this.getControl("tabap");
		String currentTab = tab.getCurrentTab();
		// 触发查询
		if ("userboards".equals(currentTab)) {
			this.queryUserData();
		}
	}

	
	/**
	 * 个人看板查询
	 */
	@Override
	public void queryUserData() {
		// Only the year of the useryear date is used. Any date in year Y stores Y as text under
		// hasQuery, which tabSelected compares against.
		Date time = (Date) this.getModel().getValue("useryear");
		int year = TripBoardsUtil.convertDateToLocalDate(time).getYear();
		// The cache entries are written first, then the bars are shown, percents reset and the
		// page cache initialised, and the year field is disabled last.
		IPageCache pageCache = this.getPageCache();
		pageCache.put("boards_type", "userboards");
		pageCache.put("hasQuery", String.valueOf(year));
		// 显示进度条
		toggleProgressBarsVisibility(Boolean.TRUE);
		// 设置百分比初始值
		this.progressBarHandler.setOriginPercent();
		// 初始化pageCache查询数据
		initializePageCacheForQuery();
		// 按钮控制
		this.disableButtons(false, "useryear");
	}


	@Override
	protected void toggleProgressBarsVisibility(boolean isVisible) {
		// The five bar containers take isVisible and the five content containers take the
		// opposite.
		this.viewManager.setViewVisibility(isVisible, "user_progressbar_expense", "user_travel_progress_flex",
				"user_plane_progress_flex", "user_vehicl_progress_flex", "user_notreim_pro_flex");
		this.viewManager.setViewVisibility(!isVisible, "user_expensepie_flex", "user_travel_content",
				"user_plane_content", "user_vehicle_content", "user_not_reim_content");
	}
	

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// 切换tab页避免重复查询
		String tabKey = tabSelectEvent.getTabKey();
		// A switch to userboards re-queries only when no year is cached or the cached year differs
		// from the field's year. Returning to the tab with year Y still selected after querying Y
		// does nothing.
		IPageCache pageCache = this.getPageCache();
		String hasQueryYear = pageCache.get("hasQuery");
		Date time = (Date) this.getModel().getValue("useryear");
		int year = TripBoardsUtil.convertDateToLocalDate(time).getYear();
		if ("userboards".equals(tabKey) && (StringUtils.isEmpty(hasQueryYear) || !hasQueryYear.equals(String.valueOf(year)))) {
			this.queryUserData();
		}
	}
	
	
	/**
	 * 个人看板仅控制年份的启用状态
	 */
	@Override
	protected void disableButtons(boolean enable, String... keys) {
		// The keys argument is ignored. Whatever the caller passes, only useryear changes: true
		// enables it and false disables it.
		this.getView().setEnable(enable, "useryear");
	}

	/**
	 * 属性改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("useryear".equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			// Only the first change entry is read, and both the old and new dates are reduced to
			// their years.
			Date oldValue = (Date) changeSet[0].getOldValue();
			Date newValue = (Date) changeSet[0].getNewValue();
			LocalDate localDate = TripBoardsUtil.convertDateToLocalDate(oldValue);
			LocalDate newLocalDate = TripBoardsUtil.convertDateToLocalDate(newValue);
			// 同年份不用重新查询
			if (localDate.getYear() == newLocalDate.getYear()) {
				// Moving the date within the same year, e.g. from one month of Y to another, keeps
				// the current data and starts no query.
				return;
			}
			// hasQuery is written here and again inside queryUserData, both times with the new
			// year.
			getPageCache().put("hasQuery", String.valueOf(newLocalDate.getYear()));
			// 重新查询
			this.queryUserData();
		}
	}
	
	
	/**
	 * 返回个人看板首个查询的index
	 */
	@Override
	protected String designFirstProgress() {
		// The chain in returnIndexOrder begins at user_expense_progressbar, whose successor is
		// USER_MOB_TRAVEL.
		return "USER_MOB_EXPENSE";
	}
	
	
	/**
	 * 查询异常时启用年份
	 */
	@Override
	protected void firstQueryErrFun() {
		// No inherited error handling runs here; only the year field is re-enabled, so another
		// year can be picked.
		getView().setEnable(Boolean.TRUE, new String[]{"useryear"});
	}
}
