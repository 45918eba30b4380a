package kd.sdk.fi.er.extpoint.trip;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：差旅报销单带入订单后，对报销单做补充处理。
 * 扩展标识 FI_ER_TRIP_ORDERUPDATEREIM。
 */
public interface ITripOrderUpdateReimService {

    /**
     * @param targetBill 差旅报销单
     */
    void orderUpdateReim(DynamicObject targetBill);
}
