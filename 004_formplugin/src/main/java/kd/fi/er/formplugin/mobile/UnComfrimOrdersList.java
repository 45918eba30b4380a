/*
 * Shows the current user's trip request bills on a mobile form under three tabs: overdue, awaiting
 * reimbursement and reimbursed. The three bill-number sets are per-instance caches, filled by
 * initIsReimburseReqBillNo only when the custom parameter isRealTime is present. The caches come
 * from the user's plane, hotel and vehicle orders and from the overtime helper. Each tab switch
 * clears the unconfrimentity grid and calls initDefault. initDefault refills the caches, then
 * fillEntryEntityData loads the matching request bills and, for each bill, counts its orders and
 * adds up their amounts. Clicking a row opens er_unconfirmbillinfo for that bill with its
 * reimbursement flag.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

public class UnComfrimOrdersList extends AbstractMobFormPlugin implements RowClickEventListener, TabSelectListener {
    private static  Log logger = LogFactory.getLog(UnComfrimOrdersList.class);

    protected static final String OVERDUE_TAB = "overduetab";
    protected static final String TODOTAB  ="todotab";
    protected static final String DIDTAB ="didtab";
    /**
     * The three sets are never cleared, so each reload adds to what is already there; because they
     * are sets, the same bill number is not stored twice.
     */
    protected Set<String> overdueOaBillNumSet = new HashSet<>();
    protected Set<String> unReimburseOaBillNumSet = new HashSet<>();
    protected Set<String> reimburseOaBillNumSet = new HashSet<>();
    public UnComfrimOrdersList() {
    }

    public void registerListener(EventObject e) {
        Tab tab = (Tab)this.getControl("TabAp");
        tab.addTabSelectListener(this);
        AbstractGrid grid = getView().getControl("unconfrimentity");
        grid.addRowClickListener(this);
        this.addClickListeners(new String[]{"labelap_view","labelap_reimburse"});

    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Tab tab = (Tab)this.getControl("TabAp");
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // With custom parameters present but no isOverdue key, the to-do tab is activated.
        // Otherwise, including when there are no parameters at all, the overdue list is loaded
        // directly. With no parameters, isRealTime is also absent, so the overdue set stays empty
        // and only the flexinfo panel is shown.
        if (map.size() != 0 && map.get("isOverdue") == null) {
            tab.activeTab("todotab");
        } else {
            initDefault(overdueOaBillNumSet,false);
        }

    }
    private void initIsReimburseReqBillNo() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // Nothing is loaded unless isRealTime is present, so every tab then falls back to whatever
        // the sets already hold.
        if (map.size() != 0 && map.get("isRealTime") != null) {
            //初始化远程订单数据
            Long userId = CommonServiceHelper.getCurrentUserID();
            DynamicObjectCollection allOrderObjs = CommonServiceHelper.getTripOrderObj(userId, "er_allorderbill");
            //获取订单数据
            List<DynamicObject> tripPlaneOrderObjs = allOrderObjs.stream().filter(allOrderObj -> {
                return allOrderObj.getString("orderformid").equalsIgnoreCase("er_planebill");
            }).collect(Collectors.toList());
            List<DynamicObject> tripHotelOrderObjs = allOrderObjs.stream().filter(allOrderObj -> {
                return allOrderObj.getString("orderformid").equalsIgnoreCase("er_hotelbill");
            }).collect(Collectors.toList());
            List<DynamicObject> carOrderObjs = allOrderObjs.stream().filter(allOrderObj -> {
                return allOrderObj.getString("orderformid").equalsIgnoreCase("er_vehiclebill");
            }).collect(Collectors.toList());
            //填充已报销申请单号，待报销申请单号到缓存
            geReimburseOaBillNumberSet(tripPlaneOrderObjs);
            geReimburseOaBillNumberSet(tripHotelOrderObjs);
            geReimburseOaBillNumberSet(carOrderObjs);
            //填充已超期申请单号到缓存set
            List<DynamicObject> overtimeOrderBills = new TripOrderBillOvertimeHelper().getOrderToRemind(userId);
            overdueOaBillNumSet.addAll(overtimeOrderBills.stream().map(v -> v.getString("oabillnum")).collect(Collectors.toSet()));
        }
    }
    private void geReimburseOaBillNumberSet(List<DynamicObject> tripOrderObjs) {
        if (tripOrderObjs != null && tripOrderObjs.size() > 0) {
            for (int i = 0; i < tripOrderObjs.size(); i++) {
                DynamicObject tripOrderObj = tripOrderObjs.get(i);
                //获取是否已经报销
                boolean isReimburse = tripOrderObj.getBoolean("isReimburse");
                //判断已报销
                //未报销且金额非零的为待报销，其余为已报销
                if (!isReimburse && (tripOrderObj.getBigDecimal("totalamount") != null) && tripOrderObj.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) != 0) {
                    String oaBillNum = tripOrderObj.getString("oaBillNum");
                    unReimburseOaBillNumSet.add(oaBillNum);
                } else {
                    String oaBillNum = tripOrderObj.getString("oaBillNum");
                    reimburseOaBillNumSet.add(oaBillNum);
                }
            }
        }
    }
    private void fillEntryEntityData(IDataModel model, Set<String> OaBillNumSet,boolean isReimburse) {
        if (OaBillNumSet.size() > 0) {
            model.beginInit();
            //批量查询申请单下订单信息
            DynamicObject[] orderCols = CommonServiceHelper.getTripOrderByNumber(OaBillNumSet, isReimburse);
            // Orders are grouped by their bill number so that each request row below can pick up
            // its own orders with one map lookup.
            Map<String, List<DynamicObject>> oaBillMap = Arrays.stream(orderCols).collect(Collectors.groupingBy(d -> d.getString("oabillnum")));

            // One row is created per found request, and rows are filled in query order.
            int rowIndex = 0;
            //显示申请单信息
            IErDao tripDao = ErDaoFactory.getInstance("er_tripreqbill");
            // Rows are created for every request bill the query returns. rowIndex advances only
            // for non-null results, so a null entry would leave a trailing empty row.
            DynamicObject[] reqTripInfos = tripDao.query("id,description,currency,applier,bizdate,amount,billno", new QFilter("billno", "in", OaBillNumSet));
            model.batchCreateNewEntryRow("unconfrimentity", reqTripInfos.length);
            for (DynamicObject reqTripInfo : reqTripInfos) {
                if (reqTripInfo != null) {
                    Long reqTripId = (Long) reqTripInfo.getPkValue();
                    String description = reqTripInfo.getString("description");
                    DynamicObject currency = reqTripInfo.getDynamicObject("currency");
                    DynamicObject applier = reqTripInfo.getDynamicObject("applier");
                    Date bizdate = reqTripInfo.getDate("bizdate");
                    String billNo = reqTripInfo.getString("billno");

                    model.setValue("reqtripid", reqTripId, rowIndex);
                    model.setValue("description", description, rowIndex);
                    model.setValue("applier", ErCommonUtils.getPk(applier), rowIndex);
                    model.setValue("currency", ErCommonUtils.getPk(currency), rowIndex);
                    model.setValue("bizdate", bizdate, rowIndex);
                    model.setValue("isreimburse", isReimburse, rowIndex);

                    //填充申请单下面的机酒车数量
                    int planeCount = 0;
                    int hotelCount = 0;
                    int carCount = 0;
                    BigDecimal amount = BigDecimal.ZERO;
                    // Example: a bill with one plane order of 800 and one hotel order of 300 gets
                    // plane_count 1, hotel_count 1, car_count 0 and amount 1100. An order with
                    // another form id still adds to the amount but to no count.
                    if (oaBillMap != null && oaBillMap.size() > 0) {
                        List<DynamicObject> oaBillOrderList = oaBillMap.get(billNo);
                        if (oaBillOrderList != null && oaBillOrderList.size() > 0) {
                            for (int i = 0; i < oaBillOrderList.size(); i++) {
                                DynamicObject oaBillOrder = oaBillOrderList.get(i);
                                //订单实际金额
                                BigDecimal totalamount = oaBillOrder.getBigDecimal("totalamount");
                                //汇总实际金额
                                amount = amount.add(totalamount);
                                String orderformid = oaBillOrder.getString("orderformid");
                                switch (orderformid) {
                                    case "er_planebill":
                                        planeCount++;
                                        break;
                                    case "er_hotelbill":
                                        hotelCount++;
                                        break;
                                    case "er_vehiclebill":
                                        carCount++;
                                        break;
                                }
                            }
                        }
                    }
                    model.setValue("plane_count", planeCount, rowIndex);
                    model.setValue("hotel_count", hotelCount, rowIndex);
                    model.setValue("car_count", carCount, rowIndex);
                    model.setValue("billNo", billNo,rowIndex);
                    model.setValue("amount", amount,rowIndex);
                    rowIndex++;
                }
            }
        }
        // endInit and the grid refresh also run when the set is empty, so the caller's cleared
        // grid is repainted either way.
        model.endInit();
        getView().updateView("unconfrimentity");
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        IDataModel model = this.getModel();
        // The grid is emptied and redrawn before refilling, so rows from the previous tab never
        // mix with the new tab's rows; an unrecognised tab key leaves it empty.
        model.deleteEntryData("unconfrimentity");
        getView().updateView("unconfrimentity");
        switch (tabKey) {
            case OVERDUE_TAB:
                initDefault(overdueOaBillNumSet,false);
                break;
            case TODOTAB:
                initDefault(unReimburseOaBillNumSet,false);
                break;
            case DIDTAB:
                initDefault(reimburseOaBillNumSet,true);
                break;
        }

    }

    /**
     * The caches are refreshed first, because the set passed in is one of those same fields and is
     * checked for size only after the refresh.
     */
    private void initDefault(Set<String> oaBillNumSet,boolean isReimburse) {
        initIsReimburseReqBillNo();
        // With bills to show, the grid replaces the flexinfo panel; with none, the panel is shown
        // and the grid hidden.
        if (oaBillNumSet.size() > 0) {
            this.fillEntryEntityData(getModel(), oaBillNumSet,isReimburse);
            this.getView().setVisible(false, new String[]{"flexinfo"});
            this.getView().setVisible(true, new String[]{"unconfrimentity"});
        } else {
            this.getView().setVisible(true, new String[]{"flexinfo"});
            this.getView().setVisible(false, new String[]{"unconfrimentity"});
        }
    }

    public void entryRowClick(RowClickEvent rowClickEvent) {
        this.ChoooseEntryRow();
    }

    private void ChoooseEntryRow() {
        AbstractGrid grid = this.getView().getControl("unconfrimentity");
        // The row comes from the grid's focus row; if there is no entity at that index, nothing is
        // opened.
        int index = grid.getEntryState().getFocusRow();
        DynamicObject selectEntry = this.getModel().getEntryRowEntity("unconfrimentity", index);
        if (selectEntry == null) {
            return;
        }
        String description = selectEntry.getString("description");
        DynamicObject applier = selectEntry.getDynamicObject("applier");
        boolean isReimburse = selectEntry.getBoolean("isReimburse");
        // applierId stays 0 when the row has no applier, and is then passed on as the string "0".
        long applierId = 0L;
        if (applier != null) {
            applierId = (Long)applier.getPkValue();
        }

        String billNo = selectEntry.getString("billno");
        Map<String, Object> paramMap = new HashMap();
        paramMap.put("formId", "er_unconfirmbillinfo");
        // The detail page title follows the row's reimbursement flag, which fillEntryEntityData
        // copied from the tab that loaded the row.
        if (isReimburse){
            paramMap.put("formName", ResManager.loadKDString("已报销订单","UnComfrimOrdersList_0","fi-er-formplugin"));
        }
        else {
            paramMap.put("formName", ResManager.loadKDString("待报销订单","UnComfrimOrdersList_1","fi-er-formplugin"));
        }
        paramMap.put("formType", "5");
        paramMap.put("needCallBack", true);
        Map<String, Object> mapCustomParam = new HashMap();
        mapCustomParam.put("billNo", billNo);
        // currencyId is always sent as the fixed string "01", whatever the row's own currency is.
        mapCustomParam.put("currencyId", String.valueOf("01"));
        mapCustomParam.put("applierId", String.valueOf(applierId));
        mapCustomParam.put("description", description);
        mapCustomParam.put("isReimburse",isReimburse);
        paramMap.put("customParam", mapCustomParam);
        ShowPageUtils.showPage(paramMap, this);
    }
}
