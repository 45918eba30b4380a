/*
 * Attaches a reminder about unused trip orders to a trip reimbursement bill. It gathers the trip
 * requisition bills tied to the bill through two routes: BOTP source tracking and the bill numbers
 * in its writeoffapply entries. Those requisition ids go to TripNotReimbursedOrderUtil, and any
 * text it returns is added as a message. A bill with no tracked source bills at all is skipped
 * before its writeoff entries are read.
 */
package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;

/**
 * @description 差旅申请单未报销订单提醒
 */
public class TripNoReimburseOrderValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The source-bill map is keyed by source entity name, each key holding the source bill
            // ids for this bill's primary key.
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("er_tripreimbursebill", new Long[] { Long.parseLong(dynamicObject.getPkValue().toString()) });
            if (sourceBillMap == null || sourceBillMap.isEmpty()) {
                // 没有源单时不需要提醒
                continue;
            }
            // 源单中的差旅申请单
            Set<Long> reqBillIds = new HashSet<>();
            // Only sources of type er_tripreqbill are used; other source entity types in the map
            // are ignored.
            if (null != sourceBillMap.get("er_tripreqbill")) {
                reqBillIds.addAll(sourceBillMap.get("er_tripreqbill"));
            }
            // 核销申请分录中的差旅申请单
            DynamicObjectCollection writeoffapplys = dynamicObject.getDynamicObjectCollection("writeoffapply");
            if (null != writeoffapplys) {
                // Requisitions referenced by bill number are resolved to ids by query, and the set
                // merges any that were already found as sources.
                List<String> nos = writeoffapplys.stream().map(w -> w.getString("applybillno")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("billno", "in", nos);
                DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill", "id", new QFilter[] { qFilter });
                if (null != bills) {
                    reqBillIds.addAll(bills.stream().map(b -> b.getLong("id")).collect(Collectors.toList()));
                }
            }
            if (reqBillIds == null || reqBillIds.isEmpty()) {
                continue;
            }
            String orderWarningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(new ArrayList<>(reqBillIds));
            if (null == orderWarningStr || orderWarningStr.isEmpty()) {
                continue;
            }
            // The text goes through addMessage rather than addErrorMessage.
            addMessage(dataEntity, orderWarningStr);
        }
    }
}
