// Stand-in for the host platform: how the conversion of one source bill went.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private Object billId;
    private String billNo;
    private boolean fullSuccess;
    private String failMessage;

    public SourceBillReport() {
    }

    public SourceBillReport(Object billId, String billNo, boolean fullSuccess, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.fullSuccess = fullSuccess;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public boolean isFullSuccess() {
        return fullSuccess;
    }

    public String getFailMessage() {
        return failMessage;
    }

    @Override
    public String toString() {
        return fullSuccess ? String.valueOf(billNo) : billNo + ": " + failMessage;
    }
}
