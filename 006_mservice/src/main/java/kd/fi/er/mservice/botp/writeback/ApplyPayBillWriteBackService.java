package kd.fi.er.mservice.botp.writeback;

/**
 * 费用申请付款单反写：与借款、报销单同按收款信息分录反写。
 */
public class ApplyPayBillWriteBackService extends LoanAndReimBillWriteBackService {
}
