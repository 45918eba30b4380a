/*
 * Conversion plugin for pushing trip requests into trip reimbursements. afterBuildQueryParemeter
 * adds the source id and the trip entry id to the query, so genOrderEntrys can read request ids
 * from the ConvertSource rows. afterFieldMapping marks each generated bill as push-changed.
 * genOrderEntrys queries the unreimbursed orders of those requests and groups them by trip id.
 * Each group goes to the reimbursement trip row whose source id matches, and all unmatched orders
 * go to the first trip row.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 出差申请单下推差旅报销单：目标单标记为下推生成；并把出差申请单下尚未报销的行程订单生成到报销单的行程明细中。
 */
public class TripreqbillToTripreimbursebillConverPlugin extends AbstractConvertPlugIn {

    private static final String TRIP_REQ_BILL = "er_tripreqbill";

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // 主键与行程分录主键：生成订单明细时按申请单、行程匹配订单
        e.addSrcField("id");
        e.addSrcField("tripentry.id");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // FindByEntityKey with the target main type's name returns the bill-level entities, so the
        // flag is set once per generated bill.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(this.getTgtMainType().getName());
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            billDataEntity.getDataEntity().getDataEntityState().setPushChanged(true);
        }
    }

    /**
     * 生成订单明细：取源出差申请单下未被报销的订单，按订单的行程匹配报销单行程（tripentrysourceid），
     * 追加给该行程的出差人；匹配不到行程的订单追加到第一条行程。
     */
    protected void genOrderEntrys(ExtendedDataEntity billDataEntity, Map<String, DynamicProperty> srcfldPro, DynamicObject targetBill) {
        // ConvertSource holds the source rows that fed this target bill. Without source rows or
        // trip entries there is nothing to match orders against.
        List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
        DynamicObjectCollection tripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        if (convertSourceBillRows == null || convertSourceBillRows.isEmpty() || tripEntrys.isEmpty()) {
            return;
        }
        DynamicProperty idProp = srcfldPro.get("id");
        // The set drops duplicates when several source rows come from one request; for example,
        // two trip entry rows of one request give a single id.
        Set<Object> reqBillIds = convertSourceBillRows.stream().map(idProp::getValue).collect(Collectors.toSet());
        DynamicObjectCollection reqBills = QueryServiceHelper.query(TRIP_REQ_BILL, "id,billno",
                new QFilter[]{new QFilter("id", "in", reqBillIds)});
        // ids and billNos are built from the same result list, so they hold one entry per request
        // found, in the same order.
        List<Long> ids = reqBills.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        List<String> billNos = reqBills.stream().map(v -> v.getString("billno")).collect(Collectors.toList());
        Long companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
        List<DynamicObject> orders = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByReq(ids, billNos, companyId);
        if (orders == null || orders.isEmpty()) {
            return;
        }
        // Without a company, the invoice entry setting is treated as false.
        boolean isShowInvoiceEntry = companyId != null && SystemParamterUtil.getIsShowInvoiceEntry(companyId);
        // LinkedHashMap keeps the orders in query order, which also fixes the order of the
        // leftovers given to the first trip row. Orders without a trip id go under the empty key,
        // which matches a trip row only if that row's tripentrysourceid is also empty.
        Map<String, List<DynamicObject>> ordersByTrip = new LinkedHashMap<>();
        for (DynamicObject order : orders) {
            String tripId = order.getString("tripid");
            ordersByTrip.computeIfAbsent(tripId == null ? "" : tripId, k -> new ArrayList<>()).add(order);
        }
        // The same map is passed to every initOrderEntrys call for this bill, so whatever that
        // helper records in it carries over from one trip row to the next.
        Map<String, Object> existMonthEntryMap = new HashMap<>();
        Long applierId = ErCommonUtils.getPk(targetBill.getDynamicObject("applier"));
        for (DynamicObject tripEntry : tripEntrys) {
            String sourceTripEntryId = tripEntry.getString("tripentrysourceid");
            // remove, rather than get, takes a matched group out of the map. A second trip row
            // with the same source id therefore gets no orders, and the group cannot reappear
            // among the leftovers.
            List<DynamicObject> tripOrders = sourceTripEntryId == null ? null : ordersByTrip.remove(sourceTripEntryId);
            if (tripOrders != null && !tripOrders.isEmpty()) {
                TripReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, tripEntry, getTravelerIds(tripEntry, applierId),
                        tripOrders, isShowInvoiceEntry, existMonthEntryMap, null);
            }
        }
        // Example: orders with trips A, A, B and null, and trip rows with source ids A and C. Row
        // A gets both A orders, row C gets none, and the B order and the null order are left over
        // for the first row.
        List<DynamicObject> leftOrders = ordersByTrip.values().stream().flatMap(List::stream).collect(Collectors.toList());
        if (!leftOrders.isEmpty()) {
            // tripEntrys was checked to be non-empty at the start, so index 0 exists.
            DynamicObject firstTripEntry = tripEntrys.get(0);
            TripReimCreateOrderEntrysUtil.initOrderEntrys(targetBill, firstTripEntry, getTravelerIds(firstTripEntry, applierId),
                    leftOrders, isShowInvoiceEntry, existMonthEntryMap, null);
        }
    }

    /**
     * 行程的出差人；行程没有出差人时取申请人
     */
    private Set<Long> getTravelerIds(DynamicObject tripEntry, Long applierId) {
        // Traveler ids come from the fbasedataid_id of each travelers row; rows whose key resolves
        // to null are skipped.
        Set<Long> travelerIds = new HashSet<>(4);
        DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
        for (DynamicObject traveler : travelers) {
            Long travelerId = ErCommonUtils.getPk(traveler.get("fbasedataid_id"));
            if (travelerId != null) {
                travelerIds.add(travelerId);
            }
        }
        // If no traveler remains, the applier is used. If the applier is also null, an empty set
        // is returned.
        if (travelerIds.isEmpty() && applierId != null) {
            travelerIds.add(applierId);
        }
        return travelerIds;
    }
}
