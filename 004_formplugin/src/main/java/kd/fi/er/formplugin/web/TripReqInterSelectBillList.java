/*
 * Restricts a travel-request selection list, opened from a parent bill, to requests the parent's
 * applier may draw on. It also blocks confirming or clicking a selection while a selected request
 * still has an unusable travel-booking order. setFilter reads the parent view's data entity and
 * hands it to tripReqSelectBillSetFilter, which narrows the list by person, currency and business
 * type, and by existing downstream links when the company parameter is "0". The OK button, title
 * hyperlink, row click and double-click all call getNotUsedOrderWarningStrByReq and cancel the
 * event with a tip when it returns text. Both paths need the parent page; without it they add no
 * filter and no warning.
 */
package kd.fi.er.formplugin.web;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.bizinterface.common.tripreq.api.ITripReqBillService;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * <p>差旅申请单选单列表插件</p>
 */
public class TripReqInterSelectBillList extends AbstractListPlugin implements ITripReqBillService {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Drops the special data-permission filter, so the visible rows depend on the custom
        // filter built from the parent bill.
        e.setSpecialDataPermQFilter(null);

        IFormView view = getView();
        // The parent page id from the show parameter locates the bill that opened this list, and
        // getViewNoPlugin fetches its view.
        IFormView pView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (null == pView || null == pView.getModel()) {
            return;
        }

        IDataModel pModel = pView.getModel();
        // Passes the parent's full data entity, because the filter reads its applier, trip
        // entries, currency, business item and company.
        QFilter filter = tripReqSelectBillSetFilter(pModel.getDataEntity(true));
        if (filter != null) {
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so beforeClick below handles that button.
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // A non-blank warning cancels the click, so the selection cannot be confirmed while a
        // selected request has an unusable order.
        String warningStr = getNotUsedOrderWarningStrByReq();
        if (StringUtils.isNotBlank(warningStr)) {
            evt.setCancel(true);
            getView().showTipNotification(warningStr);
            return;
        }
    }

    /**
     * 单击单据标题
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Opening a request from its title is cancelled under the same warning as the OK button.
        String warningStr = getNotUsedOrderWarningStrByReq();
        if (StringUtils.isNotBlank(warningStr)) {
            args.setCancel(true);
            getView().showTipNotification(warningStr);
            return;
        }
    }


    @Override
    public void listRowClick(ListRowClickEvent evt){
        super.listRowClick(evt);
        // Runs after the base row-click handling; a warning cancels the event and shows the tip.
        String warningStr = getNotUsedOrderWarningStrByReq();
        if (StringUtils.isNotBlank(warningStr)) {
            evt.setCancel(true);
            getView().showTipNotification(warningStr);
            return;
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        String warningStr = getNotUsedOrderWarningStrByReq();
        if (StringUtils.isNotBlank(warningStr)) {
            evt.setCancel(true);
            getView().showTipNotification(warningStr);
            return;
        }
    }

    /**
     * 校验单据是否包含未使用的商旅订单
     *
     * @return 校验结果
     */
    private String getNotUsedOrderWarningStrByReq() {
        // Reads the rows already selected in billlistap; with none selected, the id list built
        // below is empty.
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectBill = list.getSelectedRows();
        IListView view = (IListView) getView();
        IFormView pView = view.getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (pView == null) {
            return "";
        }
        IDataModel pModel = pView.getModel();
        Object company = pModel.getValue("company");
        // A per-company count read as an int. Any value above 0 skips the order check and returns
        // an empty warning, so only 0 or less enforces it.
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(company), "reqbilltoreimbursecount");
        if (reqbilltoreimbursecount > 0) {
            return "";
        }

        List<Object> ids = selectBill.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
        // 返回校验提示信息
        StringBuilder orderWarningStr = new StringBuilder();

        List<Long> reqBillIds = new ArrayList<>();
        List<String> reqBillNos = new ArrayList<>();

        // Loads the id and billno of each selected request; both lists are filled in the same
        // order, so index i pairs an id with its number.
        DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill_inter"
                , "id,billno,company,tripentry.id"
                , new QFilter[]{new QFilter("id", "in", ids)});
        reqBills.stream().forEach((v) -> {
            reqBillIds.add(v.getLong("id"));
            reqBillNos.add(v.getString("billno"));
        });

        // The company id is passed alongside the request ids and numbers; each returned order is
        // checked below.
        List<DynamicObject> notReimbursedOrderList = queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos,
                ErCommonUtils.getPk(company));

        // 查询差旅申请单对应的商旅订单明细
        if (notReimbursedOrderList != null && !notReimbursedOrderList.isEmpty()) {
            for (DynamicObject orderBill : notReimbursedOrderList) {
                // 仅对不可报销的商旅订单给出提示
                if (!TripNotReimbursedOrderUtil.checkAvailableOrder(orderBill)) {
                    // Only orders that checkAvailableOrder rejects produce text. The first one
                    // found supplies its OA bill number and the two messages, and the break stops
                    // there, so at most one order is reported.
                    orderWarningStr.append(orderBill.getString("oabillnum")).append(ResManager.loadKDString("出差申请单存在未使用的商旅订单，不能进行报销；如实际已使用，状态更新会有延迟；", "TripReqSelectBillList_0", "fi-er-formplugin"));
                    orderWarningStr.append("\n");
                    orderWarningStr.append(ResManager.loadKDString("系统正在为您自动更新订单信息，请等待3-5秒后尝试重新报销；若仍报销失败，请等待1-2天后重试。", "TripReqSelectBillList_1", "fi-er-formplugin"));
                    break;
                }
            }
        }
        return orderWarningStr.toString();
    }


    private QFilter tripReqSelectBillSetFilter(DynamicObject targetBill) {
        DynamicObjectCollection tripEntry = targetBill.getDynamicObjectCollection("tripentry");
        // 获取差旅申请单行程信息分录中的人员
        List<DynamicObject> travelerList = new ArrayList<>();
        for (int i = 0; i < tripEntry.size(); i++) {
            DynamicObjectCollection travelers = tripEntry.get(i).getDynamicObjectCollection("travelers");
            travelerList.addAll(travelers);
        }
        Set<Long> travelerIdSet = travelerList.stream().map(traveler -> traveler.getLong("fbasedataid_id"))
                .collect(Collectors.toSet());
        Long applierId = ErCommonUtils.getPk(targetBill.get("applier"));
        travelerIdSet.add(applierId);
        //出差人或者申请人是关联单据人或申请人  选单过滤
        QFilter qFilter = new QFilter("tripentry.travelers.fbasedataid_id", "=",
                applierId);
        //委托报销人处理
        Set<Long> EntrustId = EntrustReimburseUtils.addConsignor(applierId, "er_tripreqbill_inter");
        // Adding the applier to the set returned by addConsignor makes the applier's own requests
        // match as well.
        EntrustId.add(applierId);
        qFilter.or("applier.id", "in", EntrustId);
        // Final OR branch: requests whose projectower field includes the applier. Example: applier
        // 7 matches a request where 7 is a traveler, the applier, a member of the consignor set,
        // or a project owner.
        qFilter.or("projectower.fbasedataid_id", "in", applierId);
        DynamicObjectCollection fullBill = QueryServiceHelper.query("er_tripreqbill_inter",
                "id", new QFilter[]{qFilter});
        Set<Long> billId = fullBill.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        // The three-way OR is resolved to concrete ids first, so the conditions added afterwards
        // combine with a plain id list rather than with the OR.
        qFilter = new QFilter("id", "in", billId);

        // bills is queried before the currency and business-item conditions are added, so it holds
        // every person-matching request and drives the link lookup below.
        DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill_inter",
                "id,billno", new QFilter[]{qFilter});
        //加个币种过滤
        DynamicObject currency = targetBill.getDynamicObject("currency");
        qFilter.and("currency", "=", ErCommonUtils.getPk(currency));
        //国内/国际差旅按业务类型过滤
        DynamicObject bizitem = targetBill.getDynamicObject("bizitem");
        // Business type is matched only when the parent's item number is DomesticTravel or
        // InternationalTravel; any other item, or none, leaves business type unfiltered.
        if (bizitem != null &&
                ("DomesticTravel".equals(bizitem.getString("number"))
                        || "InternationalTravel".equals(bizitem.getString("number")))) {
            qFilter.and("bizitem", "=", ErCommonUtils.getPk(bizitem));
        }
        DynamicObject company = targetBill.getDynamicObject("company");
        // Read as a String from the EM parameters. The link-based exclusion runs only when it
        // equals "0" and at least one person-matching request exists, which also keeps the IN list
        // below from being empty.
        String reqBillToReimburseCount = (String) ErCommonUtils.getEMParameter(
                ErCommonUtils.getPk(company), "reqbilltoreimbursecount");
        if ("0".equals(reqBillToReimburseCount) && bills.size() > 0) {
            Set<Long> idSet = bills.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());

            // One placeholder per id, so three ids give "?,?,?"; the ids are bound as parameters
            // rather than written into the SQL.
            String params = Stream.generate(() -> "?").limit(idSet.size()).collect(Collectors.joining(","));
            String sql = String.format("select fsbillid from t_er_nreimapplyentry_lk where fsbillid in (%s);", params);
            // Collects the source ids of requests that already appear in t_er_nreimapplyentry_lk
            // rows.
            Set<Long> fsbillidUp = DB.query(DBRoute.of("er"), sql, idSet.toArray(new Long[idSet.size()]), (ResultSet result) -> {
                Set<Long> sBillIds = new HashSet<>(3);
                while (result.next()) {
                    sBillIds.add(result.getLong("fsbillid"));
                }
                return sBillIds;
            });
            // Reuses the same placeholders and id array against t_er_ntripreimburse_lk.
            sql = String.format("select fsbillid from t_er_ntripreimburse_lk where fsbillid in (%s);", params);
            Set<Long> fsbillidPush = DB.query(DBRoute.of("er"), sql, idSet.toArray(new Long[idSet.size()]), (ResultSet result) -> {
                Set<Long> sBillIds = new HashSet<>(3);
                while (result.next()) {
                    sBillIds.add(result.getLong("fsbillid"));
                }
                return sBillIds;
            });

            // The union of both link tables gives the requests already linked downstream, which
            // are the candidates for exclusion.
            fsbillidPush.addAll(fsbillidUp);
            Long[] allIds = fsbillidPush.stream().toArray(Long[]::new);

            // Finds the downstream bills of those requests, keyed by target entity.
            Map<String, HashSet<Long>> exitsPushBill = BFTrackerServiceHelper.findTargetBills("er_tripreqbill_inter", allIds);
            // When card-grid targets exist, the sources of card-grid bills whose status is not H
            // stay excluded. Requests whose card-grid bills are all status H and that have no
            // other link become selectable again.
            if (exitsPushBill != null && exitsPushBill.containsKey("er_tripreimburse_cardgrid")) {
                // Card-grid targets whose status is not H; their source requests stay blocked.
                QFilter qF = new QFilter("billstatus", "!=", "H");
                qF.and("id", "in", exitsPushBill.get("er_tripreimburse_cardgrid"));

                DynamicObjectCollection notDisCardBill = QueryServiceHelper.query("er_tripreimburse_cardgrid"
                        , "id,billstatus"
                        , new QFilter[]{qF});

                Set<Long> notDisCardIds = notDisCardBill.stream().map((v) -> ErCommonUtils.getPk(v.getLong("id"))).collect(Collectors.toSet());
                Map<String, HashSet<Long>> excludeBill = BFTrackerServiceHelper.findSourceBills("er_tripreimburse_cardgrid", notDisCardIds.stream().toArray(Long[]::new));
                // keepIds gathers the requests that must remain excluded: sources of non-H
                // card-grid bills and sources of every other target type.
                Set<Long> keepIds = new HashSet<>();
                if (excludeBill != null && excludeBill.get("er_tripreqbill_inter") != null) {
                    keepIds.addAll(excludeBill.get("er_tripreqbill_inter"));
                }
                for (Map.Entry<String, HashSet<Long>> entry : exitsPushBill.entrySet()) {
                    if (!"er_tripreimburse_cardgrid".equals(entry.getKey()) && entry.getValue() != null) {
                        Map<String, HashSet<Long>> otherSource = BFTrackerServiceHelper.findSourceBills(entry.getKey(), entry.getValue().stream().toArray(Long[]::new));
                        if (otherSource != null && otherSource.get("er_tripreqbill_inter") != null) {
                            keepIds.addAll(otherSource.get("er_tripreqbill_inter"));
                        }
                    }
                }
                // cardSource holds the sources of all card-grid targets, whatever their status,
                // and removing keepIds leaves the requests tied only to status-H card-grid bills.
                // Example: request A, linked only to an H card-grid bill, leaves the exclusion set
                // and becomes selectable, while request B, with a non-H card-grid bill, stays
                // excluded.
                Map<String, HashSet<Long>> cardSource = BFTrackerServiceHelper.findSourceBills("er_tripreimburse_cardgrid", exitsPushBill.get("er_tripreimburse_cardgrid").stream().toArray(Long[]::new));
                if (cardSource != null && cardSource.get("er_tripreqbill_inter") != null) {
                    Set<Long> disOnly = new HashSet<>(cardSource.get("er_tripreqbill_inter"));
                    disOnly.removeAll(keepIds);
                    fsbillidPush.removeAll(disOnly);
                }
                // Re-adds the sources of non-H card-grid bills, so they are excluded even if
                // neither link table listed them.
                if (excludeBill != null && excludeBill.get("er_tripreqbill_inter") != null) {
                    fsbillidPush.addAll(excludeBill.get("er_tripreqbill_inter"));
                }
            }
            // Final exclusion. Without card-grid targets, every request found in either link table
            // is left out.
            qFilter.and("id", "not in", fsbillidPush);
        }
        // Always non-null here, since qFilter was reassigned to the id filter above.
        return qFilter;
    }

}
