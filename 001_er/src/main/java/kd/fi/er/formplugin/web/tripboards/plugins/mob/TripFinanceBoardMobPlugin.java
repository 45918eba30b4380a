/*
 * Sets up and drives the mobile finance travel board. When new data is created, it reads the
 * user's view permission on er_trip_boards_finance and the departments they are in charge of. From
 * these it decides which of the main, org and user tabs to show, fills titles and picker metadata,
 * picks a root org, and then runs the parent setup. A querydata click is prepared in beforeClick,
 * which clears the user cache and validates, and is then run in click through the inherited
 * finance query. Progress bars then advance in the order given by returnIndexOrder. The last bar,
 * or any query error, resets the button state and the empty-data placeholders. The page cache
 * carries isPc, rootOrgId, boards_type and per-org JSON that is read when the org changes.
 */
package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SegmentedControl;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.SegmentedControlSelectEvent;
import kd.bos.form.control.events.SegmentedControlSelectListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.metadata.form.control.SegmentOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.listener.BeforeFinanceOrgF7SelectListener;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.plugins.TripFinanceBoardPlugin;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 差旅看板-财务看板-mob入口
 */
public class TripFinanceBoardMobPlugin extends TripFinanceBoardPlugin
        implements ClickListener, SegmentedControlSelectListener, TabSelectListener {
    private static final Log logger = LogFactory.getLog(TripFinanceBoardMobPlugin.class);

    /**
     * Built lazily by returnIndexOrder on its first call and then shared by every instance because
     * it is static; it stays null until that first call.
     */
    private static Map<String, String[]> financeMobIndexOrderMap;

    /**
     * Tab keys used in afterCreateNewData both to set tab visibility and to choose the active tab.
     */
    protected static final String TAB_MAIN_BOARDS = "mainboards";
    protected static final String TAB_ORG_BOARDS = "orgboards";
    protected static final String TAB_USER_BOARDS = "userboards";

    /**
     * Each control lookup is guarded by a null or instanceof check, so a layout without the tab,
     * the org field or either segmented control still registers the rest. Progress bars are always
     * registered.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        // 商旅看板接入移动端-进度条控件
        this.progressBarHandler.registerProgressBars();

        OrgEdit orgF7 = (OrgEdit) this.getControl("org");
        if (orgF7 != null) {
            // The listener is given this page's cache, the same cache that setPageOrg writes
            // rootOrgId into.
            orgF7.addBeforeF7SelectListener(new BeforeFinanceOrgF7SelectListener(getPageCache()));
        }
        // Routes querydata button events to beforeClick and then click on this plugin.
        this.addClickListeners("querydata");

        Control segmentbox = this.getControl("segmentbox");
        if (segmentbox instanceof SegmentedControl) {
            SegmentedControl listboxap = (SegmentedControl) segmentbox;
            listboxap.addSegmentedControlSelectListener(this);
        }
        // The PC and mobile segmented controls share this plugin as listener;
        // segmentedControlSelected tells them apart by the _mob suffix on the segment key.
        Control segmentbox_mob = this.getControl("segmentbox_mob");
        if (segmentbox_mob instanceof SegmentedControl) {
            SegmentedControl listboxap = (SegmentedControl) segmentbox_mob;
            listboxap.addSegmentedControlSelectListener(this);
        }
    }

    @Override
    public String[] getProgressBarKeys() {
        return super.getProgressBarKeys();
    }

    @Override
    public void click(EventObject evt) {

        // The cast assumes every registered click source is a Button; any other source would throw
        // ClassCastException.
        String itemKey = ((Button) evt.getSource()).getKey();
        IPageCache pageCache =  this.getPageCache();
        // Marks the page as mobile in the page cache before any query runs.
        pageCache.put("isPc", "false");
        if ("querydata".equals(itemKey)) {
            RequestContext requestContext = RequestContext.get();
            // The removed key is pageId, tenantId and "page_type" joined with no separator. For
            // example, page "p1" and tenant "t9" give "p1t9page_type".
            CacheManager.remove(Collections.singletonList(pageCache.getPageId() + requestContext.getTenantId() + "page_type"));
            this.commonFinanceQuery(itemKey);
            // Called with false once the query has been started; onProgress and the error handlers
            // later call it with true for the same extra key.
            disableButtons(false, "queryorgdata");
        }
    }

    /**
     * The user cache is cleared before validation, so it is cleared even when validation fails and
     * the event is cancelled. Cancelling stops click from running the query.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String itemKey = ((Button) evt.getSource()).getKey();
        if ("querydata".equals(itemKey)) {
            long currUserId = RequestContext.get().getCurrUserId();
            cacheManagerHelper.clearUserCache(currUserId, this.getPageCache());
            if (!eventValidator.validateQuery()) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * A travel-overview key or a popular-routes key swaps which of two panels is visible. PC keys
     * act on traveloverview and customline, _mob keys act on their _mob twins. Any other segment
     * key is ignored.
     */
    @Override
    public void segmentedControlSelected(SegmentedControlSelectEvent segmentedControlSelectEvent) {
        String itemId = segmentedControlSelectEvent.getSegmentKey();
        if ("popularroutesbtn".equalsIgnoreCase(itemId) || "popularroutesbtn_mob".equalsIgnoreCase(itemId)) {
            viewManager.setViewVisibility(Boolean.FALSE, itemId.endsWith("_mob") ? "traveloverview_mob" : "traveloverview");
            viewManager.setViewVisibility(Boolean.TRUE, itemId.endsWith("_mob") ? "customline_mob" : "customline");
        }else if("traveloverviewbtn".equalsIgnoreCase(itemId) || "traveloverviewbtn_mob".equalsIgnoreCase(itemId)){
            viewManager.setViewVisibility(Boolean.FALSE, itemId.endsWith("_mob") ? "customline_mob" : "customline");
            viewManager.setViewVisibility(Boolean.TRUE, itemId.endsWith("_mob") ? "traveloverview_mob" : "traveloverview");
        }
    }

    /**
     * The order matters: both tab pages and the page org are initialised before the early return,
     * so they are set up even for a user who only sees the user tab. Without permission and
     * without departments, the parent setup, the date metadata and the segment options are all
     * skipped. With departments but no permission, the org tab is activated and setup still
     * continues.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Boolean hasPermit = this.hasFinancePermit();
        List<Long> inChargeDpts = getInChargeDpts();
        Tab tab = this.getControl("tabap");
        viewManager.setViewVisibility(hasPermit, TAB_MAIN_BOARDS);
        viewManager.setViewVisibility(!inChargeDpts.isEmpty(), TAB_ORG_BOARDS);

        initUserTabPage();
        this.initOrgTabPage();
        setPageOrg(inChargeDpts);
        // Example: hasPermit false and inChargeDpts empty leads to queryUserData, activating
        // userboards, and returning.
        if(!hasPermit && inChargeDpts.isEmpty()) {
            queryUserData();
            tab.activeTab(TAB_USER_BOARDS);
            return;
        }
        if(!hasPermit) {
            tab.activeTab(TAB_ORG_BOARDS);
        }
        // Starts in the empty state, with placeholders shown and charts hidden;
        // toggleProgressBarsVisibility later flips these placeholders against the bars.
        viewManager.setViewVisibility(true, "null_data_yoy_all", "null_data_all_expense");
        viewManager.setViewVisibility(false, "yoy_anal_flex", "all_expense_flex");
        super.afterCreateNewData(e);

        // Both period pickers get the same month-level metadata built by getItemMap.
        Map<String, Object> items = getItemMap("YYYY-MM");
        getView().updateControlMetadata("dateperiod_mob",items);
        getView().updateControlMetadata("dateperiod",items);

        List<SegmentOption> segmentOptionList = new ArrayList<>(16);
        List<SegmentOption> segmentOptionMobList = new ArrayList<>(16);

        setSegmentOptionList(segmentOptionList, "traveloverviewbtn", "popularroutesbtn");
        setSegmentOptionList(segmentOptionMobList, "traveloverviewbtn_mob", "popularroutesbtn_mob");

        // updateControlMetadata takes the options as a list of maps under "segmentOptions", so
        // each SegmentOption is converted with toMap.
        List<Map<String, Object>> meta = segmentOptionList.stream()
                .map(SegmentOption::toMap)
                .collect(Collectors.toList());

        List<Map<String, Object>> metaMob = segmentOptionMobList.stream()
                .map(SegmentOption::toMap)
                .collect(Collectors.toList());

        Map<String,Object> segmentItems  = new HashMap<>();
        segmentItems.put("segmentOptions",meta);
        Map<String,Object> segmentItemsMob  = new HashMap<>();
        segmentItemsMob.put("segmentOptions",metaMob);
        getView().updateControlMetadata("segmentbox", segmentItems);
        getView().updateControlMetadata("segmentbox_mob", segmentItemsMob);
    }

    /**
     * Appends the travel option and then the popular-routes option, in that order, without
     * clearing the list. Titles are localised through ResManager keys TripBoard_16 and
     * TripBoard_17 in fi-er-business.
     */
    private static void setSegmentOptionList(List<SegmentOption> segmentOptionList, String travelKey,String popularKey) {
        //添加"商旅出行"选项卡
        SegmentOption travelOption = new SegmentOption();
        travelOption.setKey(travelKey);
        travelOption.setTitle(new LocaleString(ResManager.loadKDString("商旅出行", "TripBoard_16", "fi-er-business", new Object[0])));

        //添加"热门航线"选项卡
        SegmentOption popularOption = new SegmentOption();
        popularOption.setKey(popularKey);
        popularOption.setTitle(new LocaleString(ResManager.loadKDString("热门航线", "TripBoard_17", "fi-er-business", new Object[0])));
        segmentOptionList.add(travelOption);
        segmentOptionList.add(popularOption);
    }

    /**
     * Hides the user progress panels, clears the current user's cache and sets the localised
     * titles. The year picker metadata is only updated when useryear is a DateEdit, but its value
     * is set to today either way.
     */
    private void initUserTabPage(){
        viewManager.setViewVisibility(false, "user_progressbar_expense", "user_travel_progress_flex",
                "user_plane_progress_flex", "user_vehicl_progress_flex",
                "user_notreim_pro_flex");
        cacheManagerHelper.clearUserCache(RequestContext.get().getCurrUserId(), this.getPageCache());
        IDataModel model = getModel();
        model.setValue("trip_user_expense_title",
                ResManager.loadKDString("商旅费用分布（元）", "TripBoard_11", "fi-er-business", new Object[0]));
        model.setValue("user_travel_title",
                ResManager.loadKDString("差旅出行情况", "TripBoard_53", "fi-er-business", new Object[0]));
        model.setValue("user_plane_title",
                ResManager.loadKDString("机票预订情况", "TripBoard_54", "fi-er-business", new Object[0]));
        model.setValue("user_vehicle_title",
                ResManager.loadKDString("个人用车情况（元）", "TripBoard_55", "fi-er-business", new Object[0]));
        model.setValue("user_not_reim_title",
                ResManager.loadKDString("未报销订单统计", "TripBoard_56", "fi-er-business", new Object[0]));

        LocalDate now = LocalDate.now();

        Control userYear = this.getControl("useryear");
        if (userYear instanceof DateEdit) {
            Map<String, Object> items = getItemMap("YYYY");
            this.getView().updateControlMetadata("useryear", items);
        }
        // Today's LocalDate is converted to a Date through TripBoardsUtil before it is stored in
        // the model.
        model.setValue("useryear", TripBoardsUtil.converLocalDataToDate(now));
    }

    /**
     * Hides the mobile org progress panels and the mobile custom line and YoY panels, shows the
     * org YoY placeholder, clears the user cache and sets the localised org titles.
     */
    private void initOrgTabPage() {
        viewManager.setViewVisibility(false, "p_flex_progressbar_mob", "h_flex_progressbar_mob",
                "t_flex_progressbar_mob", "v_flex_progressbar_mob", "trip_flex_progressbar_mob",
                "map_flex_progress_mob", "yoy_flex_progressbar_mob", "org_user_expense_pro_flex",
                "org_notreim_pro_flex", "customline_mob","yoy_anal_flex_mob");
        viewManager.setViewVisibility(true, "null_data_yoy_org");

        cacheManagerHelper.clearUserCache(RequestContext.get().getCurrUserId(),this.getPageCache());
        IDataModel model = getModel();
        model.setValue("yoy_title_mob", ResManager.loadKDString("商旅费用同比分析（元）", "TripBoard_13", "fi-er-business", new Object[0]));
        model.setValue("trip_expense_title_mob",
                ResManager.loadKDString("商旅费用分布（元）", "TripBoard_11", "fi-er-business", new Object[0]));

        model.setValue("v_title_mob", ResManager.loadKDString("用车费用统计（元）", "TripBoard_14", "fi-er-business", new Object[0]));
        model.setValue("j_title_mob", ResManager.loadKDString("商旅出行概览", "TripBoard_23", "fi-er-business", new Object[0]));

        model.setValue("p_expense_title_mob", ResManager.loadKDString("机票费用统计", "TripBoard_24", "fi-er-business", new Object[0]));
        model.setValue("h_expense_title_mob", ResManager.loadKDString("酒店费用统计", "TripBoard_25", "fi-er-business", new Object[0]));
        model.setValue("t_expense_title_mob", ResManager.loadKDString("火车费用统计", "TripBoard_26", "fi-er-business", new Object[0]));

        model.setValue("org_user_expense_title",
                ResManager.loadKDString("员工商旅费用统计", "TripBoard_45", "fi-er-business", new Object[0]));
        model.setValue("org_notreim_title",
                ResManager.loadKDString("未报销订单统计表", "TripBoard_46", "fi-er-business", new Object[0]));
    }

    /**
     * True when the current user has view permission on er_trip_boards_finance under either the em
     * app or the kdem app; one grant is enough.
     */
    protected Boolean hasFinancePermit() {
        long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("em").getId();
        String kdemAppId = AppMetadataCache.getAppInfo("kdem").getId();
        String entityNum = "er_trip_boards_finance";
        return PermissionServiceHelper.hasViewPermission(userId, appId, entityNum)
                || PermissionServiceHelper.hasViewPermission(userId, kdemAppId, entityNum);
    }

    /**
     * Loads the current user's entry rows from the bos_user cache, keeps the rows whose isincharge
     * flag is true and maps each row's dpt to its primary key. The result is empty when no row is
     * flagged. The current user is assumed to be present in the loaded map.
     */
    protected static List<Long> getInChargeDpts(){
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Object, DynamicObject> userDataMap = BusinessDataServiceHelper.loadFromCache("bos_user", "entryentity,entryentity.dpt,entryentity.isincharge", new QFilter[]{new QFilter("id", "=", currUserId)});
        DynamicObject currUser = userDataMap.get(currUserId);
        DynamicObjectCollection entryentity = currUser.getDynamicObjectCollection("entryentity");
        // The raw List cast is needed because the stream's element type is whatever
        // ErCommonUtils.getPk returns, not Long.
        return (List) entryentity.stream()
                .filter(obj -> obj.getBoolean("isincharge"))
                .map(obj -> ErCommonUtils.getPk(obj.get("dpt")))
                .collect(Collectors.toList());
    }

    /**
     * Picks the org shown on the mobile page. The departments the user is in charge of are used,
     * or the request's org when there are none.
     */
    private void setPageOrg(List<Long> inChargeDpts){
        List<Long> hasPermOrgs = new ArrayList<>(16);
        if(inChargeDpts.isEmpty()) {
            hasPermOrgs.add(RequestContext.get().getOrgId());
        }else {
            hasPermOrgs.addAll(inChargeDpts);
        }
        // Ids are queried in batches of at most 200. For example, 450 ids are split into 200, 200
        // and 50, giving three queries merged into one map, while 200 or fewer ids use a single
        // query.
        int tmpSize = 200;
        Map<Object, DynamicObject> allOrgMap = Maps.newHashMapWithExpectedSize(hasPermOrgs.size());
        if(hasPermOrgs.size() > tmpSize) {
            List<List<Long>> partition = Lists.partition(hasPermOrgs, tmpSize);
            for(List<Long> orgIds : partition) {
                allOrgMap.putAll(TripBoardsUtil.query(orgIds));
            }
        }else {
            allOrgMap = TripBoardsUtil.query(hasPermOrgs);
        }
        // The root org chosen by TripBoardsUtil is written both to the org_mob field and, as a
        // string, to the page cache under rootOrgId.
        long rootOgrId = TripBoardsUtil.getRootOgrId(allOrgMap);
        this.getModel().setValue("org_mob", rootOgrId);
        this.getPageCache().put("rootOrgId", String.valueOf(rootOgrId));
    }

    /**
     * Every tab switch removes boards_type from the page cache, whichever tab was selected.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        IPageCache pageCache = getPageCache();
        pageCache.remove("boards_type");
    }

    /**
     * The LinkedHashMap keeps insertion order. Each key is a progress bar, and its array names, in
     * the shown entries, a unit and the next bar. The chain runs map, yoy, v_expense, plane,
     * hotel, train, expense, all_expense. Only the last entry has "true" and "querydata" in its
     * final two slots.
     */
    @Override
    public Map<String, String[]> returnIndexOrder() {
        if (financeMobIndexOrderMap != null) {
            return financeMobIndexOrderMap;
        }
        Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
        indexOrder.put("map_progressbar", new String[]{"YOY", "yoy_progressbar", "false", ""});
        indexOrder.put("yoy_progressbar", new String[]{"VEHICLE", "v_expense_progressbar", "false", ""});
        indexOrder.put("v_expense_progressbar", new String[]{"PLANE", "plane_expense_progressbar", "false", ""});
        indexOrder.put("plane_expense_progressbar", new String[]{"HOTEL", "hotel_expense_progressbar", "false", ""});
        indexOrder.put("hotel_expense_progressbar", new String[]{"TRAIN", "train_expense_progressbar", "false", ""});
        indexOrder.put("train_expense_progressbar", new String[]{"EXPENSE_SPREAD", "expense_progressbar", "false", ""});
        indexOrder.put("expense_progressbar", new String[]{"EXPENSE_RANK", "all_expense_progressbar", "false", ""});
        indexOrder.put("all_expense_progressbar", new String[]{"", "", "true", "querydata"});
        financeMobIndexOrderMap = indexOrder;
        return indexOrder;
    }

    /**
     * Only orgchange is handled, and only its first change row is read. The new value is used as a
     * page cache key. A null value or a blank cached string does nothing. Empty JSON shows the
     * all-expense placeholder, and otherwise resultHandle renders all_expense_bar and shows the
     * chart.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("orgchange".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            IPageCache pageCache = getPageCache();
            String s = pageCache.get(newValue.toString());
            if (StringUtils.isBlank(s)) {
                return;
            }
            JSONObject dataJson = JSONObject.parseObject(s);
            if(dataJson.isEmpty()){
                getView().setVisible(true, new String[]{"null_data_all_expense"});
                getView().setVisible(false, new String[]{"all_expense_flex"});
            }else {
                resultHandle.commandDeal("all_expense_bar", dataJson);
                getView().setVisible(false, new String[]{"null_data_all_expense"});
                getView().setVisible(true, new String[]{"all_expense_flex"});
            }
        }
    }

    /**
     * 进度条控件的显隐处理方法
     */
    @Override
    protected void toggleProgressBarsVisibility(boolean isVisible) {
        super.toggleProgressBarsVisibility(isVisible);
        viewManager.setViewVisibility(!isVisible, "null_data_yoy_all", "null_data_all_expense");
    }

    /**
     * Starts the chain with the MAP unit, which matches map_progressbar, the first key in
     * returnIndexOrder.
     */
    @Override
    protected String designFirstProgress() {
        return UnitType.MAP.toString();
    }

    /**
     * The parent handles the event first. Then, only when the firing bar's key matches lastExecute
     * (ignoring case), disableButtons is called with true for the extra key.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        super.onProgress(progressEvent);
        // 判断是否为最后一个进度条
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        String barKey = bar.getKey();
        if (barKey.equalsIgnoreCase(lastExecute())) {
            disableButtons(true, extraDisabledKey());

        }
    }

    /**
     * Overridable. It must equal the key of the final entry in returnIndexOrder, or the
     * end-of-chain button update in onProgress never happens.
     */
    protected String lastExecute() {
        return "all_expense_progressbar";
    }

    /**
     * Overridable key passed to disableButtons along with its flag, both when the query starts and
     * when it ends or fails.
     */
    protected String extraDisabledKey() {
        return "queryorgdata";
    }

    /**
     * Restores the same empty state that afterCreateNewData starts with, and sets the buttons as
     * at the end of a successful run.
     */
    @Override
    protected void firstQueryErrFun() {
        super.firstQueryErrFun();
        viewManager.setViewVisibility(true, "null_data_yoy_all", "null_data_all_expense");
        viewManager.setViewVisibility(false, "yoy_anal_flex", "all_expense_flex");
        disableButtons(true, extraDisabledKey());
    }

    /**
     * Same reset as firstQueryErrFun, done after the parent has handled the failed progress step.
     */
    @Override
    protected void onProgressErrFun(ProgressEvent progressEvent, Exception ex) {
        super.onProgressErrFun(progressEvent, ex);
        viewManager.setViewVisibility(true, "null_data_yoy_all", "null_data_all_expense");
        viewManager.setViewVisibility(false, "yoy_anal_flex", "all_expense_flex");
        disableButtons(true, extraDisabledKey());
    }

    public void queryUserData() {

    }

    /**
     * Builds the client metadata for a date picker. The mask and display format are both the given
     * pattern, such as "YYYY-MM" or "YYYY", and max is the current moment. Everything is wrapped
     * under the "item" key that updateControlMetadata receives.
     */
    private static Map<String, Object> getItemMap(String format){
        Map<String, Object> clientPropertyMap = new HashMap();
        clientPropertyMap.put("mask", format);
        clientPropertyMap.put("df", format);
        clientPropertyMap.put("dateSelectType",1);
        clientPropertyMap.put("max", new Date());
        clientPropertyMap.put("mi", Boolean.TRUE);
        Map<String, Object> items  = new HashMap();
        items.put("item", clientPropertyMap);
        return items;
    }
}
