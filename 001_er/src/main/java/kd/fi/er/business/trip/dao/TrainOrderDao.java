/*
 * Fills train order records with the linked request form id, the booker, the passenger and the
 * passenger's accounting org. It also sets the order status when present and a fixed order sort of
 * A.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;

/**
 * [商旅集成,订单保存,火车票订单]
 */
public class TrainOrderDao extends AbstractOrderDao {

    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        TrainOrderModel trainOrderModel = (TrainOrderModel) orderModel;
        String oabillnum = trainOrderModel.getOaBillNum();
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        // Same precedence as the flight details: a match in the daily application mapping
        // overrides a trip request match.
        if (null != reqBillDynamicObject) {
            orderDynamic.set("oabillformid", "er_tripreqbill");
        }
        if (null != dailyApplyBillDynamicObject) {
            orderDynamic.set("oabillformid", "er_dailyapplybill");
        }
        //先设预订人，再设乘车人
        DynamicObject sourceUser = existData.getUserMapping().get(trainOrderModel.getSourceBookedId());
        if (sourceUser != null) {
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // The passenger is resolved from the traveler mapping first, then from the user mapping.
        DynamicObject passegerUser = existData.getTravelerMapping().get(trainOrderModel.getPasseger());
        if (passegerUser == null) {
            passegerUser = existData.getUserMapping().get(trainOrderModel.getPasseger());
        }
        if (passegerUser != null) {
            orderDynamic.set("passeger", passegerUser.getPkValue());
            handleAccountOrg(passegerUser, orderDynamic);
        }
        //订单状态,如果没值,就不再覆盖
        if (trainOrderModel.getOrderStatus() != null) {
            // Unlike the flight detail, the status value is stored as returned, not through
            // getKey.
            orderDynamic.set("orderstatus", trainOrderModel.getOrderStatus());
        }
        // Sort is always A, whatever the model holds.
        orderDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
    }
}
