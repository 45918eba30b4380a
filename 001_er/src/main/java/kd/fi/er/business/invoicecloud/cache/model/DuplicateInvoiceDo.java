/*
 * Records one reference of an invoice by another bill. Equality and hashing use the invoice
 * number, bill name and bill number but not entryId. Hash-based sets therefore keep one record per
 * such triple.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import java.util.Objects;

/**
 * 被其他单据引用的发票：引用单据编号、单据名称、发票号码及发票分录id。
 * 发票号码、单据名称、单据编号相同的记录视为同一条（提示信息相同）
 */
public class DuplicateInvoiceDo {

    private String billNo;

    private String billName;

    private String invoiceNo;

    private Long entryId;

    public String getBillNo() {
        return billNo;
    }

    /**
     * The setters change fields that are hashed, so a record must not be changed while it is
     * stored in a hash-based collection.
     */
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DuplicateInvoiceDo)) {
            return false;
        }
        DuplicateInvoiceDo that = (DuplicateInvoiceDo) o;
        // Objects.equals treats two null fields as equal. Example: two records that differ only in
        // entryId compare equal.
        return Objects.equals(invoiceNo, that.invoiceNo) && Objects.equals(billName, that.billName)
                && Objects.equals(billNo, that.billNo);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps the equals–hashCode contract.
        return Objects.hash(invoiceNo, billName, billNo);
    }
}
