/*
 * Fills flight settlement detail records from the model. It sets the source form id of the linked
 * request, the booker, and the traveler with the traveler's accounting org. Order status and sort
 * are written only when the model supplies them. Tax and rate calculation does nothing here.
 */
package kd.fi.er.business.trip.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;

/**
 * [商旅集成,结算单保存,机票对账单]
 */
public class PlaneCheckingDetailDao extends AbstractCheckingDetailDao {

    /**
     * 机票按标准抵扣流程计算税额，这里不再单独处理
     */
    @Override
    protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel,
            List<Map<String, String>> invoiceSetByOperation) {
    }

    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        PlaneCheckingBillDetailModel model = (PlaneCheckingBillDetailModel) checkingModel;
        String oabillnum = model.getOaBillNum();
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        // When the OA number appears in both the trip request and daily application mappings, the
        // later assignment wins and the form id becomes the daily application bill.
        if (null != reqBillDynamicObject) {
            checkingDynamic.set("oabillformid", "er_tripreqbill");
        }
        if (null != dailyApplyBillDynamicObject) {
            checkingDynamic.set("oabillformid", "er_dailyapplybill");
        }
        //先设预订人，再设乘机人
        DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
        if (sourceUser != null) {
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // The traveler mapping is tried first, then the user mapping, so an id known to both
        // resolves to the traveler record.
        DynamicObject travelUser = existData.getTravelerMapping().get(model.getSourceTravelerId());
        if (travelUser == null) {
            travelUser = existData.getUserMapping().get(model.getSourceTravelerId());
        }
        if (travelUser != null) {
            checkingDynamic.set("sourcetravelerid", travelUser.getPkValue());
            handleAccountOrg(travelUser, checkingDynamic);
        }
        // A null status or sort leaves the stored value untouched, unlike the meal handling, which
        // always sets sort A.
        if (model.getOrderStatus() != null) {
            checkingDynamic.set("orderstatus", model.getOrderStatus().getKey());
        }
        if (model.getOrderSort() != null) {
            checkingDynamic.set("ordersort", model.getOrderSort().getKey());
        }
    }
}
