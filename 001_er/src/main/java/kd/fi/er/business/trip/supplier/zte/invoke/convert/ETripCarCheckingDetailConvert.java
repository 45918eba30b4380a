/*
 * Converts one car-use checking detail from Supplier.ZHONGXING into a one-element list of
 * VehicleCheckingBillDetailModel. All field mapping comes from ZteCheckingDetailJson.toModel, and
 * no car-specific fields are added.
 */
package kd.fi.er.business.trip.supplier.zte.invoke.convert;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;

/**
 * 中兴 用车结算明细转换（共同的字段转换见 ZteCheckingDetailJson）。
 */
public class ETripCarCheckingDetailConvert {

    private ETripCarCheckingDetailConvert() {
    }

    public static List<VehicleCheckingBillDetailModel> convert(JSONObject detailJson) {
        VehicleCheckingBillDetailModel model = ZteCheckingDetailJson.toModel(detailJson, VehicleCheckingBillDetailModel.class);
        List<VehicleCheckingBillDetailModel> models = new ArrayList<>(1);
        models.add(model);
        return models;
    }
}
