/*
 * Fills the hotel-specific fields of an order record for the generic order-save flow in
 * AbstractOrderDao. The source form id is resolved from the existing-data maps for trip requests
 * and daily applications. handleBookedPerson then sets the booker, and the traveler with their
 * department and accounting organisation. Last come the order status, which is written only when
 * present, and the order sort.
 */
package kd.fi.er.business.trip.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;

/**
 * [商旅集成,订单保存,酒店订单]
 */
public class HotelOrderDao extends AbstractOrderDao {

    private static final Log logger = LogFactory.getLog(HotelOrderDao.class);

    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        logger.info("商旅集成,订单保存,HotelOrderDao-35: i am here " + orderModel.getOrderNum());
        HotelOrderModel hotelOrderModel = (HotelOrderModel) orderModel;
        String oabillnum = hotelOrderModel.getOaBillNum();
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        // A number found in both maps ends as er_dailyapplybill, because it is assigned last.
        if (null != reqBillDynamicObject) {
            orderDynamic.set("oabillformid", "er_tripreqbill");
        }
        if (null != dailyApplyBillDynamicObject) {
            orderDynamic.set("oabillformid", "er_dailyapplybill");
        }

        handleBookedPerson(orderDynamic, hotelOrderModel);
        //订单状态,如果发现没值,就不再覆盖
        if (hotelOrderModel.getOrderStatus() != null) {
            orderDynamic.set("orderstatus", hotelOrderModel.getOrderStatus().getKey());
        }
        orderDynamic.set("ordersort", hotelOrderModel.getOrderSort().getKey());
    }

    /**
     * Fields whose user cannot be resolved keep their previous values. The traveler id is tried
     * first in the traveler map and then in the user map.
     */
    private void handleBookedPerson(DynamicObject orderDynamic, HotelOrderModel hotelOrderModel) {
        //先设预定人,再设使用人
        DynamicObject sourceUser = existData.getUserMapping().get(hotelOrderModel.getSourceBookedId());
        if (sourceUser != null) {
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        logger.info("商旅集成,订单保存,酒店订单入住人姓名：" + hotelOrderModel.getTravelerName());
        DynamicObject travelUser = existData.getTravelerMapping().get(hotelOrderModel.getSourceTravelerId());
        if (travelUser == null) {
            travelUser = existData.getUserMapping().get(hotelOrderModel.getSourceTravelerId());
        }

        if (travelUser != null) {
            orderDynamic.set("sourcetravelerid", travelUser.getPkValue());
            // The traveler's primary key is cast to Long to look up the department, so user
            // records must have Long keys.
            orderDynamic.set("travelerdept", getDept((Long) travelUser.getPkValue()));
            handleAccountOrg(travelUser, orderDynamic);
        }
    }

}
