package kd.fi.er.business.domain.amount;

/**
 * 申请类单据金额接口
 */
public interface IApplyBillAmountService extends IBillAmountService {
}
