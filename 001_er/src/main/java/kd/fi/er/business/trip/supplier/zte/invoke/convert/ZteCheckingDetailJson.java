/*
 * Maps a pushed checking-detail JSON onto any AbstractCheckingBillDetailModel subtype, and the
 * four detail converters in this package share it. Coded fields and the period start date are
 * removed from a clone. The remaining keys bind to the model by property name. The removed codes
 * are then turned into enums by comparing them with each enum key, and the date becomes the bill
 * period.
 */
package kd.fi.er.business.trip.supplier.zte.invoke.convert;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 中兴 各类结算明细的共同转换：推送的明细字段与结算明细模型的属性同名；
 * 订单类型（orderType）、结算类型（productType）、订单性质（orderNatrue）、业务类型（operationType）按编码取值，
 * 批次号（batchno）与账单期间（periodStartDate）来自结算单头。
 */
final class ZteCheckingDetailJson {

    private ZteCheckingDetailJson() {
    }

    static <T extends AbstractCheckingBillDetailModel> T toModel(JSONObject detailJson, Class<T> modelClass) {
        // The clone keeps detailJson intact, so batchno here and orderStatus in the hotel
        // converter can still be read from the original after binding.
        JSONObject json = detailJson.clone();
        String orderType = (String) json.remove("orderType");
        String productType = (String) json.remove("productType");
        String orderNatrue = (String) json.remove("orderNatrue");
        String operationType = (String) json.remove("operationType");
        json.remove("orderSort");
        json.remove("orderStatus");
        // Removed so it is not bound directly. It is later converted with " 00:00:00" appended,
        // which makes the bill period midnight of the pushed day. A null value leaves the bill
        // period unset.
        String periodStartDate = (String) json.remove("periodStartDate");
        T model = json.toJavaObject(modelClass);
        model.setServer(Supplier.ZHONGXING.name());
        // batchno is not removed from the clone, but it is still set explicitly from the original
        // detail after binding.
        model.setBatchno(detailJson.getString("batchno"));
        if (periodStartDate != null) {
            model.setBillPeriod(TripCommonUtil.convertToDate(periodStartDate + " 00:00:00"));
        }
        // A null code, or one that matches no key, leaves the property as binding left it. The
        // same rule holds for the three loops below.
        for (AbstractOrderModel.OrderType type : AbstractOrderModel.OrderType.values()) {
            if (type.getKey().equals(orderType)) {
                model.setOrderType(type);
            }
        }
        for (AbstractOrderModel.ProductType type : AbstractOrderModel.ProductType.values()) {
            if (type.getKey().equals(productType)) {
                model.setProductType(type);
            }
        }
        for (AbstractOrderModel.OrderNatrue natrue : AbstractOrderModel.OrderNatrue.values()) {
            if (natrue.getKey().equals(orderNatrue)) {
                model.setOrderNatrue(natrue);
            }
        }
        for (AbstractOrderModel.OperationType type : AbstractOrderModel.OperationType.values()) {
            if (type.getKey().equals(operationType)) {
                model.setOperationType(type);
            }
        }
        // Always OrderSort.A, since the pushed orderSort was discarded above.
        model.setOrderSort(AbstractOrderModel.OrderSort.A);
        return model;
    }
}
