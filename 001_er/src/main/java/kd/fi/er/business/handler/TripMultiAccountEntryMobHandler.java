/*
 * Builds mobile account rows from trip entries. A trip's amount is the sum of its lines that are
 * not settled monthly. That amount goes to the trip's single traveler, or to the applier when the
 * trip has no traveler. Travelers on trips with several travelers get zero entries only if no
 * amount was assigned to them elsewhere.
 */
package kd.fi.er.business.handler;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.common.SettlementTypeEnum;

/**
 * 移动端差旅报销单：按行程的出差人生成收款信息。一个行程只有一个出差人时，行程下非月结明细的核定金额
 * （entryappamount）归该出差人；没有出差人时归申请人；多个出差人时不拆分金额，每人一行0金额。
 */
public class TripMultiAccountEntryMobHandler extends MultiAccountEntryHandler {

    @Override
    public void generateAccountEntry(IFormView view) {
        IDataModel model = view.getModel();
        ACC_ENTRY_NAME = "accountentry";
        applier = (DynamicObject) model.getValue("applier");
        clearAccountEntry(model);
        // LinkedHashMap keeps payees in first-seen order in the map handed to
        // buildAccountEntryView.
        Map<Long, BigDecimal> amountMap = new LinkedHashMap<>();
        Map<Long, BigDecimal> noAmountMap = new LinkedHashMap<>();
        for (DynamicObject tripEntry : model.getEntryEntity("tripentry")) {
            BigDecimal tripAmount = BigDecimal.ZERO;
            for (DynamicObject entry : tripEntry.getDynamicObjectCollection("entryentity")) {
                // A null settlement type is not equal to the monthly code, so such lines are
                // counted.
                if (!SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(entry.getString("settlementtype"))) {
                    tripAmount = tripAmount.add(entry.getBigDecimal("entryappamount"));
                }
            }
            DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
            // With several travelers the trip amount is dropped, not split. Each traveler is only
            // recorded once as a zero candidate.
            if (travelers.size() > 1) {
                for (DynamicObject traveler : travelers) {
                    noAmountMap.putIfAbsent(traveler.getLong("fbasedataid_id"), BigDecimal.ZERO);
                }
                continue;
            }
            // If there is no traveler and no applier, the trip's amount is skipped entirely.
            Long receiverId = travelers.isEmpty() ? (applier == null ? null : (Long) applier.getPkValue())
                    : Long.valueOf(travelers.get(0).getLong("fbasedataid_id"));
            if (receiverId != null) {
                // merge adds up trips that share a payee. Example: 200 and 300 for the same
                // traveler give 500.
                amountMap.merge(receiverId, tripAmount, BigDecimal::add);
            }
        }
        for (Map.Entry<Long, BigDecimal> entry : noAmountMap.entrySet()) {
            // putIfAbsent keeps an existing sum. A traveler who also led a single-traveler trip
            // therefore keeps that amount instead of getting 0.
            amountMap.putIfAbsent(entry.getKey(), entry.getValue());
        }
        Set<Long> failedIds = buildAccountEntryView(amountMap, view);
        showConfirm(failedIds, view);
    }
}
