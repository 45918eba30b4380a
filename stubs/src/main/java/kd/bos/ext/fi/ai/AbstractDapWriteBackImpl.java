// Stand-in for the host platform: base of the write-backs that the accounting platform calls after a voucher operation on bills.
package kd.bos.ext.fi.ai;

import java.util.Map;

public abstract class AbstractDapWriteBackImpl {

    /**
     * The host's own part of the write-back (its voucher flag on the bills) is not modelled here;
     * subclasses add theirs after calling this.
     */
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
    }
}
