/*
 * Converts one hotel checking detail from Supplier.ZHONGXING into a one-element list of
 * HotelCheckingBillDetailModel. ZteCheckingDetailJson.toModel removes orderStatus from its copy,
 * so the hotel status is read back afterwards from the original detailJson through
 * ConvertUtil.getEnum.
 */
package kd.fi.er.business.trip.supplier.zte.invoke.convert;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;

/**
 * 中兴 酒店结算明细转换（共同的字段转换见 ZteCheckingDetailJson）。
 */
public class ETripHotelCheckingDetailConvert {

    private ETripHotelCheckingDetailConvert() {
    }

    public static List<HotelCheckingBillDetailModel> convert(JSONObject detailJson) throws CloneNotSupportedException {
        HotelCheckingBillDetailModel model = ZteCheckingDetailJson.toModel(detailJson, HotelCheckingBillDetailModel.class);
        HotelOrderModel.OrderStatus status = ConvertUtil.getEnum(detailJson.getString("orderStatus"), HotelOrderModel.OrderStatus.class);
        // An absent status code, or one that ConvertUtil.getEnum returns null for, becomes
        // OrderStatus.M, so the model never ends up with a null order status.
        model.setOrderStatus(status == null ? HotelOrderModel.OrderStatus.M : status);
        List<HotelCheckingBillDetailModel> models = new ArrayList<>(1);
        models.add(model);
        return models;
    }
}
