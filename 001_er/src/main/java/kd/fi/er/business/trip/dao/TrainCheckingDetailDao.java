/*
 * Fills the train-specific fields of a settlement statement line for the generic statement-detail
 * save flow. calcCheckingTaxAndRate sets the order and refund input tax and deduction rates to
 * zero when TripOrderUtil judges the departure/arrival pair to contain a special city name.
 * Otherwise those fields are left untouched. handleIndividrualData resolves the source form,
 * passenger, accounting organisation and booker from the existing-data maps, and always sets the
 * order sort to A.
 */
package kd.fi.er.business.trip.dao;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.utils.TripOrderUtil;

/**
 * [商旅集成,结算单保存,火车对账单]
 */
public class TrainCheckingDetailDao extends AbstractCheckingDetailDao {

    /**
     * 计算税率和进项税.
     */
    @Override
    protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel,
            List<Map<String, String>> invoiceSetByOperation) {
        // The cities are read from the record, not the model, so they must already be copied onto
        // checkingDynamic before this runs.
        String departCity = checkingDynamic.getString("departcity");
        String arriveCity = checkingDynamic.getString("arrivecity");

        // 判断是否满足免税条件
        boolean containCity = TripOrderUtil.judgeIsContainsSpecialCityName(departCity, arriveCity);
        if (containCity) {
            // 满足免税条件：进项税额为0
            checkingDynamic.set("orderamounttax", BigDecimal.ZERO);
            checkingDynamic.set("orderdeductrate", BigDecimal.ZERO);
            checkingDynamic.set("refundamounttax", BigDecimal.ZERO);
            checkingDynamic.set("refunddeductrate", BigDecimal.ZERO);
        }
    }

    /**
     * Where a passenger or booker cannot be resolved, that field keeps its previous value.
     */
    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        TrainCheckingBillDetailModel model = (TrainCheckingBillDetailModel) checkingModel;
        String oabillnum = model.getOaBillNum();
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        // When the OA number is in both maps, er_dailyapplybill wins because it is set second.
        if (null != reqBillDynamicObject) {
            checkingDynamic.set("oabillformid", "er_tripreqbill");
        }
        if (null != dailyApplyBillDynamicObject) {
            checkingDynamic.set("oabillformid", "er_dailyapplybill");
        }
        // The passenger id is tried first in the traveler map and then in the user map, and the
        // accounting organisation is set only when one of them matches.
        DynamicObject passegerUser = existData.getTravelerMapping().get(model.getPasseger());
        if (passegerUser == null) {
            passegerUser = existData.getUserMapping().get(model.getPasseger());
        }

        if (passegerUser != null) {
            checkingDynamic.set("passeger", passegerUser.getPkValue());
            handleAccountOrg(passegerUser, checkingDynamic);
        }

        DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
        if (sourceUser != null) {
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }

        // Train lines always get sort A; the model's own sort is not used.
        checkingDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
    }
}
