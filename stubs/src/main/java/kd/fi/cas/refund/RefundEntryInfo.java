// Stand-in for the host platform: the cashier app's refund or returned-note entry (amounts, payment bill, source bills).
package kd.fi.cas.refund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RefundEntryInfo {
    private BigDecimal amount;
    private BigDecimal entryRefundedAmt;
    private String targetBillNo;
    private Date paydate;
    private List<SourceBillInfo> sourceInfos = new ArrayList<>();

    /** The amount paid by the entry. */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /** The amount refunded on the entry. */
    public BigDecimal getEntryRefundedAmt() {
        return entryRefundedAmt;
    }

    public void setEntryRefundedAmt(BigDecimal entryRefundedAmt) {
        this.entryRefundedAmt = entryRefundedAmt;
    }

    public String getTargetBillNo() {
        return targetBillNo;
    }

    public void setTargetBillNo(String targetBillNo) {
        this.targetBillNo = targetBillNo;
    }

    public Date getPaydate() {
        return paydate;
    }

    public void setPaydate(Date paydate) {
        this.paydate = paydate;
    }

    public List<SourceBillInfo> getSourceInfos() {
        return sourceInfos;
    }

    public void setSourceInfos(List<SourceBillInfo> sourceInfos) {
        this.sourceInfos = sourceInfos;
    }
}
