/*
 * Converts one plane checking detail from Supplier.ZHONGXING into a one-element list of
 * PlaneCheckingBillDetailModel, using the shared mapping in ZteCheckingDetailJson.toModel.
 */
package kd.fi.er.business.trip.supplier.zte.invoke.convert;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;

/**
 * 中兴 机票结算明细转换（共同的字段转换见 ZteCheckingDetailJson）。
 */
public class ETripPlaneCheckingDetailConvert {

    private ETripPlaneCheckingDetailConvert() {
    }

    public static List<PlaneCheckingBillDetailModel> convert(JSONObject detailJson) {
        PlaneCheckingBillDetailModel model = ZteCheckingDetailJson.toModel(detailJson, PlaneCheckingBillDetailModel.class);
        // Applies when the detail's operationType code was absent or matched no key. Unlike the
        // order path, no message-level type is consulted, so such details always become
        // OperationType.B.
        if (model.getOperationType() == null) {
            model.setOperationType(AbstractOrderModel.OperationType.B);
        }
        List<PlaneCheckingBillDetailModel> models = new ArrayList<>(1);
        models.add(model);
        return models;
    }
}
