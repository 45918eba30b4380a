package kd.sdk.fi.er.extpoint.trip;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：出差申请单反审核、关闭、作废、撤销、退回、变更前，检查商旅订单是否允许该操作。
 * 扩展标识 FI_ER_TRIP_CHECKREQBILLCLOSE。
 */
public interface ITripCheckReqBillCloseService {

    /**
     * @param tripReqBill 出差申请单
     * @param operateKey 操作标识
     * @return true 表示由扩展判定允许，跳过标准的订单检查；false 时仍执行标准检查
     */
    Boolean checkReqBillClose(DynamicObject tripReqBill, String operateKey);
}
