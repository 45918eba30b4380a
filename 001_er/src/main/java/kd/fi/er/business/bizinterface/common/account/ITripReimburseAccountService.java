package kd.fi.er.business.bizinterface.common.account;

/**
 * 收款信息服务
 *
 */
public interface ITripReimburseAccountService {

}
