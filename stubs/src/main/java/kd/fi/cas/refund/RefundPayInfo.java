// Stand-in for the host platform: the cashier app's refunded payment with its entries.
package kd.fi.cas.refund;

import java.util.ArrayList;
import java.util.List;

public class RefundPayInfo {
    private List<RefundEntryInfo> entryInfos = new ArrayList<>();

    public List<RefundEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<RefundEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }
}
