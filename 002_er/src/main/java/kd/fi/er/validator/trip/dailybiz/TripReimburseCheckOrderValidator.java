/*
 * Stops a trip reimbursement from claiming travel orders that another bill has already reimbursed.
 * For each bill it walks every trip entry and its detail rows, collecting order numbers grouped by
 * the order form named on the row. It then runs one query per form for all of that form's numbers
 * and reports each order already marked reimbursed by a bill with a different number. Bills
 * without trip entries, rows without a form or number, and forms with no stored matches add no
 * errors, and each offending order adds its own message.
 */
package kd.fi.er.validator.trip.dailybiz;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单提交时检查关联的商旅订单：行程明细引用的订单不能已被其他单据报销。
 */
public class TripReimburseCheckOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObjectType().getProperty("tripentry") == null) {
                continue;
            }
            // 订单表单 -> 订单号
            Map<String, Set<String>> orderNums = new LinkedHashMap<>();
            // Grouping by form lets one "in" query per order entity cover all of its numbers, and
            // the sets drop a number repeated across rows or trips.
            for (DynamicObject tripEntry : bill.getDynamicObjectCollection("tripentry")) {
                if (tripEntry.getDynamicObjectType().getProperty("entryentity") == null) {
                    continue;
                }
                for (DynamicObject detail : tripEntry.getDynamicObjectCollection("entryentity")) {
                    // The property check is made on the row, so when the detail rows have no
                    // orderformid field the loop stops at the first row.
                    if (detail.getDynamicObjectType().getProperty("orderformid") == null) {
                        break;
                    }
                    String orderFormId = detail.getString("orderformid");
                    String orderNum = detail.getString("ordernum");
                    if (StringUtils.isNotBlank(orderFormId) && StringUtils.isNotBlank(orderNum)) {
                        orderNums.computeIfAbsent(orderFormId, k -> new LinkedHashSet<>()).add(orderNum);
                    }
                }
            }
            String billNo = bill.getString("billno");
            for (Map.Entry<String, Set<String>> entry : orderNums.entrySet()) {
                DynamicObjectCollection orders = QueryServiceHelper.query(entry.getKey(), "ordernum,isreimburse,reimbursenum",
                        new QFilter[]{new QFilter("ordernum", "in", entry.getValue())});
                for (DynamicObject order : orders) {
                    String reimburseNum = order.getString("reimbursenum");
                    // Orders reimbursed by this same bill number pass, so resubmitting a bill does
                    // not block itself; for example, an order marked reimbursed by R001 raises an
                    // error on bill R002 but not on R001.
                    if (order.getBoolean("isreimburse") && StringUtils.isNotBlank(reimburseNum) && !reimburseNum.equals(billNo)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("订单%1$s已被单据%2$s报销，不能重复报销。",
                                "TripReimburseCheckOrderValidator_0", "fi-er-opplugin"), order.getString("ordernum"), reimburseNum));
                    }
                }
            }
        }
    }
}
