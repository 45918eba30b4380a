/*
 * Mutable carrier for one accounting voucher: its id, number, period and dates, the ids of the
 * bills it covers, per-bill details and the end-node bills it links to. Both list fields start
 * empty; the bill id list is set only by the four-argument constructor or by setBillPks.
 */
package kd.fi.er.business.voucher;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * 凭证对象
 *
 */
public class Voucher {
    String voucherNo;
    String voucherPeriod;
    /**
     * Stays null after the no-argument constructor until setBillPks is called.
     */
    List<Long> billPks;
    /**
     * Initialized empty so callers can add to the list that getEndNodeBillModel returns without a
     * null check; the getter returns this same list.
     */
    List<VoucherNodeBillModel> endNodeBillModel = new ArrayList<>();
    List<BillInfo> billInfos = new LinkedList<>();
    Long voucherId;

    Date bizDate;
    Date bookedDate;
    String submitter;
    String vouchertype;




    /**
     * Stores billPks by reference; endNodeBillModel and billInfos keep their empty initial lists.
     */
    public Voucher(Long voucherId, String voucherNo, String voucherPeriod, List<Long> billPks) {
        this.voucherNo = voucherNo;
        this.voucherPeriod = voucherPeriod;
        this.billPks = billPks;
        this.voucherId = voucherId;
    }

    public Voucher() {
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getVoucherPeriod() {
        return voucherPeriod;
    }

    public void setVoucherPeriod(String voucherPeriod) {
        this.voucherPeriod = voucherPeriod;
    }

    public List<Long> getBillPks() {
        return billPks;
    }

    public void setBillPks(List<Long> billPks) {
        this.billPks = billPks;
    }

    public List<BillInfo> getBillInfos() {
        return billInfos;
    }

    public void setBillInfos(List<BillInfo> billInfos) {
        this.billInfos = billInfos;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public String getSubmitter() {
        return submitter;
    }

    public void setSubmitter(String submitter) {
        this.submitter = submitter;
    }

    public String getVouchertype() {
        return vouchertype;
    }

    public void setVouchertype(String vouchertype) {
        this.vouchertype = vouchertype;
    }

    public List<VoucherNodeBillModel> getEndNodeBillModel() {
        return endNodeBillModel;
    }

    public void setEndNodeBillModel(
            List<VoucherNodeBillModel> endNodeBillModel) {
        this.endNodeBillModel = endNodeBillModel;
    }
}
