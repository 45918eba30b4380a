package kd.sdk.fi.er.extpoint.dailyreimbursebill;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 扩展点（FI_ER_WRITEOFFMONEY）：冲借款、代扣代缴计算后
 */
public interface IWriteOffMoney {

    /**
     * 按原币冲销计算代扣代缴后
     */
    default void afterWriteoffWithholdingByOrgiCurrcy(IDataModel dataModel) {
    }

    /**
     * 按本位币冲销计算代扣代缴后
     */
    default void afterWriteoffWithholdingByCurrcy(IDataModel dataModel) {
    }
}
