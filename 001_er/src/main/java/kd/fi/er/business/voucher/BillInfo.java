/*
 * Mutable holder for one bill's id, number, invoicing org, entity name, serial numbers and billing
 * ids, read and written through plain accessors.
 */
package kd.fi.er.business.voucher;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BillInfo {
    Long billId;
    String billNo;
    Long invoiceOrgId;
    String entityName;
    /**
     * Starts as an empty list, so getSerialNos returns null only if a setter passed null; the
     * getter hands out this same list, so a caller's adds change the bill.
     */
    List<String >serialNos = new LinkedList<>();
    Set<Long> billingIds = new HashSet<>(0);

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }


    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    /**
     * Replaces the set reference rather than copying its entries.
     */
    public void setBillingIds(Set<Long> billingIds) {
        this.billingIds = billingIds;
    }

    public Set<Long> getBillingIds() {
        return billingIds;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
