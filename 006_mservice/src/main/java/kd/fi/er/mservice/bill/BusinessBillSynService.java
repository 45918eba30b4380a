package kd.fi.er.mservice.bill;

/**
 * 业务单据同步服务：出纳等下游系统回写费用单据时调用的服务类型。
 */
public interface BusinessBillSynService {
}
