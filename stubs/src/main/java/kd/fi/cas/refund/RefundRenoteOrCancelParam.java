// Stand-in for the host platform: the cashier app's refund / returned-note (or their cancel) call to source apps.
package kd.fi.cas.refund;

import java.util.ArrayList;
import java.util.List;

public class RefundRenoteOrCancelParam {
    private List<RefundPayInfo> refundPayInfos = new ArrayList<>();

    public List<RefundPayInfo> getRefundPayInfos() {
        return refundPayInfos;
    }

    public void setRefundPayInfos(List<RefundPayInfo> refundPayInfos) {
        this.refundPayInfos = refundPayInfos;
    }
}
