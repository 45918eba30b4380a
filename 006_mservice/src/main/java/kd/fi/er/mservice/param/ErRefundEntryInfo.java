/*
 * Wraps a cashier refund entry so writeBack can recognise refunds by type and read their refunded
 * amount.
 */
package kd.fi.er.mservice.param;

import kd.fi.cas.refund.RefundEntryInfo;

/**
 * 出纳退款/退票分录信息，作为反写服务的下游分录参数，与付款单分录（DynamicObject / Map）区分。
 */
public class ErRefundEntryInfo {

    private final RefundEntryInfo refundEntryInfo;

    public ErRefundEntryInfo(RefundEntryInfo refundEntryInfo) {
        this.refundEntryInfo = refundEntryInfo;
    }

    public RefundEntryInfo getRefundEntryInfo() {
        return refundEntryInfo;
    }
}
