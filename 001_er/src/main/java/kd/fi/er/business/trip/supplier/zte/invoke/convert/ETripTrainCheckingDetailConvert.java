/*
 * Converts one train checking detail from Supplier.ZHONGXING into a one-element list of
 * TrainCheckingBillDetailModel, relying only on the shared mapping in
 * ZteCheckingDetailJson.toModel with no train-specific fields added.
 */
package kd.fi.er.business.trip.supplier.zte.invoke.convert;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;

/**
 * 中兴 火车票结算明细转换（共同的字段转换见 ZteCheckingDetailJson）。
 */
public class ETripTrainCheckingDetailConvert {

    private ETripTrainCheckingDetailConvert() {
    }

    public static List<TrainCheckingBillDetailModel> convert(JSONObject detailJson) {
        TrainCheckingBillDetailModel model = ZteCheckingDetailJson.toModel(detailJson, TrainCheckingBillDetailModel.class);
        List<TrainCheckingBillDetailModel> models = new ArrayList<>(1);
        models.add(model);
        return models;
    }
}
