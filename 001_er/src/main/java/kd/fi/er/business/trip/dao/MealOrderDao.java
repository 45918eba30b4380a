/*
 * Meal-order counterpart of the meal settlement handling: it marks orders tied to a meal
 * application, sets the booker and the booker's accounting org, and fixes the order sort to A.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractOrderModel;

/**
 * [商旅集成,订单保存,用餐订单]
 */
public class MealOrderDao extends AbstractOrderDao {

    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        String oabillnum = orderModel.getOaBillNum();
        if (null != existData.getMealApplyBillMapping().get(oabillnum)) {
            orderDynamic.set("oabillformid", "er_mealapplication_bill");
        }
        DynamicObject sourceUser = existData.getUserMapping().get(orderModel.getSourceBookedId());
        if (sourceUser != null) {
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
            // Skipped when the booker id is not in the batch's user mapping, so the org fields
            // keep their earlier values.
            handleAccountOrg(sourceUser, orderDynamic);
        }
        orderDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
    }
}
