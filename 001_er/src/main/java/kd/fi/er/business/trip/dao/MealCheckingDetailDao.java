/*
 * Fills meal-specific values into a settlement detail record. It sets the linked meal application
 * form id, the booker, and the accounting org derived from that booker, then writes a fixed order
 * sort of A. Tax and rate calculation does nothing here.
 */
package kd.fi.er.business.trip.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;

/**
 * [商旅集成,结算单保存,用餐对账单]
 */
public class MealCheckingDetailDao extends AbstractCheckingDetailDao {

    /**
     * 用餐按标准抵扣流程计算税额，这里不再单独处理
     */
    @Override
    protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel,
            List<Map<String, String>> invoiceSetByOperation) {
    }

    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        String oabillnum = checkingModel.getOaBillNum();
        // The OA bill number is looked up in the batch's meal application mapping; a hit marks the
        // source form as the meal application bill.
        if (null != existData.getMealApplyBillMapping().get(oabillnum)) {
            checkingDynamic.set("oabillformid", "er_mealapplication_bill");
        }
        DynamicObject sourceUser = existData.getUserMapping().get(checkingModel.getSourceBookedId());
        if (sourceUser != null) {
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
            // The accounting org is derived only when the booker id is found in the batch's user
            // mapping.
            handleAccountOrg(sourceUser, checkingDynamic);
        }
        // Every meal detail gets order sort A, whatever the model holds.
        checkingDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
    }
}
