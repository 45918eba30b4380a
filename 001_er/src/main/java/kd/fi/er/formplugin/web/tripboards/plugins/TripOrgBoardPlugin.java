/*
 * Drives an organisation travel-expense dashboard form with eight indicator panels. Before the
 * form opens, preOpenForm refuses access to any user who is in charge of no department. After
 * creation the form sets titles, hides the train panels and the progress panels, fills a
 * plane/train switch, and sets the org field to the root of the user's in-charge departments,
 * which it also stores in the page cache under root. The querydata toolbar item clears the expense
 * chart and hands off to finalQuery. Progress events are serialised per user and page by a
 * distributed lock and follow the eight-step chain in returnIndexOrder, starting from the
 * plane/train unit.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripOrgBoardPlugin extends TripFinanceBoardPlugin {

    private static final Log logger = LogFactory.getLog(TripOrgBoardPlugin.class);

    /**
     * Eight bar keys. Their order here differs from both the chain order in returnIndexOrder and
     * the order of ORG_PERCENTS_KEYS.
     */
    private static final String[] ORG_PROGRESS_BAR_KEYS =
        {"p_t_progressbar", "hotel_expense_progressbar", "v_expense_progressbar", "expense_progressbar",
            "org_user_progressbar", "org_notreim_progressbar", "map_progressbar",
            "yoy_progressbar"};

    /**
     * Static, so it is built once by returnIndexOrder and then shared by every instance of this
     * class.
     */
    private static Map<String, String[]> orgIndexOrderMap;


    private static final String[] ORG_PERCENTS_KEYS =
        {"org_user_expense_percent", "org_plane_train_complex_percent", "org_notreimbursed_order_percent",
            "hotel_task_percent", "vehicle_task_percent", "expense_task_percent",
            "yoy_task_percent", "map_task_percent"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        progressBarHandler.registerProgressBars();

        // Each listbox is checked for null on its own, so a layout without one of them still
        // registers the other.
        Listbox listboxap = this.getControl("listbox_palne_train");
        if (listboxap != null) {
            listboxap.addListboxClickListener(this);
        }

        Listbox overViewListboxap = this.getControl("listboxap");
        if (overViewListboxap != null) {
            overViewListboxap.addListboxClickListener(this);
        }
    }

    @Override
    public String[] getProgressBarKeys() {
        return ORG_PROGRESS_BAR_KEYS;
    }

    @Override
    public String[] getPercentsKeys() {
        return ORG_PERCENTS_KEYS;
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The parent's setup runs first; the titles, visibility and listbox items set here come
        // after it.
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        model.setValue("org_user_expense_title",
            ResManager.loadKDString("员工商旅费用统计", "TripBoard_45",
                "fi-er-business", new Object[0]));
        model.setValue("org_notreim_title",
            ResManager.loadKDString("未报销订单统计表", "TripBoard_46",
                "fi-er-business", new Object[0]));

        // Plane is the default view: the train title and chart start hidden, and listboxClick
        // swaps the two.
        viewManager.setViewVisibility(Boolean.FALSE, "train_expense_title_flex", "train_expense_flex");
        viewManager.setViewVisibility(Boolean.FALSE, "expense_flex_progressbar", "yoy_flex_progressbar", "p_t_flex_progressbar",
            "vehicle_flex_progressbar", "org_user_expense_pro_flex", "org_notreim_pro_flex",
            "hotel_flex_progressbar", "map_flex_progress");

        // The ids planeviewbtn and trainviewbtn are the ones listboxClick matches.
        List<ListboxItem> listboxItems = new ArrayList<>(16);
        listboxItems.add(new ListboxItem("planeviewbtn",
            ResManager.loadKDString("机票", "TripOrderUtil_2",
                "fi-er-business", new Object[0])));
        listboxItems.add(new ListboxItem("trainviewbtn",
            ResManager.loadKDString("火车", "TripOrderUtil_3",
                "fi-er-business", new Object[0])));

        Listbox listboxap = this.getControl("listbox_palne_train");
        listboxap.addItems(listboxItems);

        setRootOrg(model);
    }

    /**
     * Picks the default organisation. It loads the departments the current user is in charge of,
     * or the request's org if there are none, and reduces them to one root id with
     * TripBoardsUtil.getRootOgrId. That id is written to the org field and to the page cache under
     * root as a string.
     */
    private void setRootOrg(IDataModel model) {
        // 这里的默认组织取登录人所在最顶层的组织
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Object, DynamicObject> userDataMap = BusinessDataServiceHelper.loadFromCache("bos_user", "entryentity,entryentity.dpt,entryentity.isincharge",
            new QFilter[]{new QFilter("id", "=", currUserId)});
        DynamicObject currUser = userDataMap.get(currUserId);
        List<Long> hasPermOrgs = new ArrayList<>(16);
        // Same in-charge filter as preOpenForm, which cancels opening when this list is empty;
        // keep the two filters in step.
        DynamicObjectCollection entryentity = currUser.getDynamicObjectCollection("entryentity");
        List<Long> inChargeDpts = entryentity.stream()
            .filter(obj -> obj.getBoolean("isincharge"))
            .map(obj -> ErCommonUtils.getPk(obj.get("dpt")))
            .collect(Collectors.toList());

        if (inChargeDpts.isEmpty()) {
            hasPermOrgs.add(RequestContext.get().getOrgId());
        } else {
            hasPermOrgs.addAll(inChargeDpts);
        }

        // 查询出组织
        int tmpSize = 200;
        Map<Object, DynamicObject> allOrgMap = Maps.newHashMapWithExpectedSize(hasPermOrgs.size());
        // More than 200 ids are queried in slices of 200 and the results merged; for example, 450
        // ids give three queries of 200, 200 and 50. With 200 or fewer, the single query's map is
        // used directly.
        if (hasPermOrgs.size() > tmpSize) {
            List<List<Long>> partition = Lists.partition(hasPermOrgs, tmpSize);
            for (List<Long> orgIds : partition) {
                allOrgMap.putAll(TripBoardsUtil.query(orgIds));
            }
        } else {
            allOrgMap = TripBoardsUtil.query(hasPermOrgs);
        }
        long rootOgrId = TripBoardsUtil.getRootOgrId(allOrgMap);
        model.setValue("org", rootOgrId);
        IPageCache pageCache = this.getPageCache();
        pageCache.put("root", String.valueOf(rootOgrId));  // 根组织id
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only querydata, the item key that also ends the chain in returnIndexOrder, is handled
        // here; no validation runs before finalQuery.
        if ("querydata".equals(itemKey)) {
            // 每次点击查询按钮时，清空上次页面的图形数据
            this.clearChartData(Collections.singletonList("expense_pre_anlybar"));
            finalQuery(itemKey);
        }
    }


    @Override
    protected void toggleProgressBarsVisibility(final boolean isVisible) {
        // Eight progress panels and ten chart panels get opposite visibility. Showing the charts
        // turns on both plane_expense_flex and train_expense_flex, while the title panels are left
        // to listboxClick.
        viewManager.setViewVisibility(isVisible, "hotel_flex_progressbar", "vehicle_flex_progressbar", "expense_flex_progressbar",
            "p_t_flex_progressbar", "yoy_flex_progressbar", "map_flex_progress", "org_user_expense_pro_flex",
            "org_notreim_pro_flex");
        viewManager.setViewVisibility(!isVisible, "plane_expense_flex", "train_expense_flex", "hotel_expense_flex",
            "vehicle_expense_down_flex", "vehicle_pie_flex", "travelexpense_pie_flex", "yoy_anal_flex",
            "map_total_flex", "org_notreim_flex", "org_user_expense_flex");
    }


    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // The parent handles the event first; item ids that match neither branch below change
        // nothing here.
        super.listboxClick(listboxEvent);
        String itemId = listboxEvent.getItemId();
        // Matching ignores case. Each branch hides one title-and-chart pair and shows the other,
        // so only one of plane and train is visible.
        if ("planeviewbtn".equalsIgnoreCase(itemId)) {
            viewManager.setViewVisibility(Boolean.FALSE, "train_expense_title_flex", "train_expense_flex");
            viewManager.setViewVisibility(Boolean.TRUE, "plane_expense_title_flex", "plane_expense_flex");
        } else if ("trainviewbtn".equalsIgnoreCase(itemId)) {
            viewManager.setViewVisibility(Boolean.FALSE, "plane_expense_title_flex", "plane_expense_flex");
            viewManager.setViewVisibility(Boolean.TRUE, "train_expense_title_flex", "train_expense_flex");
        }

    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 加了分布式锁,create的key需要根据用户和页面来区分，否则不同用户和不同实体的报表会阻塞
        try (DLock dLock = DLock.create(RequestContext.get().getCurrUserId() + this.getPageCache().getPageId())) {
            // Waits up to 10000 ms for the per-user, per-page lock; if it is not obtained, the
            // event is dropped with no handling and no error.
            if (dLock.tryLock(10000L)) {
                ProgressBar bar = (ProgressBar) progressEvent.getSource();
                final String barKey = bar.getKey();
                try {
                    handleProgressBarEvent(barKey, progressEvent);
                } catch (Exception ex) {  // 拦截异常
                    // A failure while handling one bar goes to onProgressErrFun instead of
                    // propagating out of the event.
                    onProgressErrFun(progressEvent, ex);
                }

            }
        }
    }


    @Override
    public Map<String, String[]> returnIndexOrder() {
        if (orgIndexOrderMap != null) {
            return orgIndexOrderMap;
        }

        // The chain runs from p_t_progressbar through the units VEHICLE, HOTEL, EXPENSE_SPREAD,
        // MAP, YOY, ORG_EMPLOYEE_EXPENSE_TOTAL and ORG_NOT_REIMBURSED_ORDER. Each entry names the
        // next unit and the next bar, and the org_notreim_progressbar entry ends the chain with
        // true and querydata.
        Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
        indexOrder.put("p_t_progressbar", new String[]{"VEHICLE", "v_expense_progressbar", "false", ""});
        indexOrder.put("v_expense_progressbar", new String[]{"HOTEL", "hotel_expense_progressbar", "false", ""});
        indexOrder.put("hotel_expense_progressbar", new String[]{"EXPENSE_SPREAD", "expense_progressbar", "false", ""});
        indexOrder.put("expense_progressbar", new String[]{"MAP", "map_progressbar", "false", ""});
        indexOrder.put("map_progressbar", new String[]{"YOY", "yoy_progressbar", "false", ""});
        indexOrder.put("yoy_progressbar", new String[]{"ORG_EMPLOYEE_EXPENSE_TOTAL", "org_user_progressbar", "false", ""});
        indexOrder.put("org_user_progressbar", new String[]{"ORG_NOT_REIMBURSED_ORDER", "org_notreim_progressbar", "false", ""});
        indexOrder.put("org_notreim_progressbar", new String[]{"", "", "true", "querydata"});
        orgIndexOrderMap = indexOrder;
        return indexOrder;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs before the form is created, so a user in charge of no department never reaches
        // afterCreateNewData and sees the cancel message instead.
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Object, DynamicObject> userDataMap = BusinessDataServiceHelper.loadFromCache("bos_user", "entryentity,entryentity.dpt,entryentity.isincharge",
            new QFilter[]{new QFilter("id", "=", currUserId)});
        DynamicObject currUser = userDataMap.get(currUserId);
        DynamicObjectCollection entryentity = currUser.getDynamicObjectCollection("entryentity");
        List<Long> inChargeDpts = entryentity.stream()
            .filter(obj -> obj.getBoolean("isincharge"))
            .map(obj -> ErCommonUtils.getPk(obj.get("dpt")))
            .collect(Collectors.toList());

        if (inChargeDpts.isEmpty()) {
            e.setCancelMessage(ResManager.loadKDString("当前登录人没有对应看板的权限。", "TripBoard_47",
                "fi-er-business", new Object[0]));
            e.setCancel(true);
        }
    }

    // 首次加载的指标们
    @Override
    protected String designFirstProgress() {
        // First unit loaded, before the chain that starts at p_t_progressbar in returnIndexOrder
        // takes over.
        return UnitType.ORG_PLANE_TRAIN_COMPLEX.toString();
    }

    // 首次加载失败，火车票直接不展示
    @Override
    protected void firstQueryErrFun() {
        // Only the train title and chart are hidden; the plane panels keep whatever visibility
        // they had.
        viewManager.setViewVisibility(Boolean.FALSE, "train_expense_title_flex", "train_expense_flex");
    }
}
