package kd.sdk.fi.er.extpoint.trip;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：判断订单是否可被报销（订单使用人状态校验），替换标准规则。
 * 扩展标识 FI_ER_TRIP_CHECKORDERUSERSTATUS。
 */
public interface ITripCheckOrderUserStatusService {

    /**
     * @param orderBill 订单
     * @return true 订单可用
     */
    Boolean checkOrderUserStatus(DynamicObject orderBill);
}
