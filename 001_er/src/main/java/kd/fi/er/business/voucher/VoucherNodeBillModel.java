/*
 * Links a bill to a voucher and to a related bill: it holds the related entity name and id, the
 * bill's own entity, number and id, and the voucher id. All of these are set at construction and
 * can be changed through setters.
 */
package kd.fi.er.business.voucher;

public class VoucherNodeBillModel {
    private String relErEntityName;
    private Long relErBillId;
    private String entityName;
    private String billNo;
    private Long billId;
    private Long voucherId;



    /**
     * Takes billId as the fourth argument and billNo as the fifth, which is the reverse of the
     * field declaration order, so callers who pass null for either must watch the position.
     */
    public VoucherNodeBillModel(String relErEntityName, Long relErBillId, String entityName, Long billId, String billNo,
                                Long voucherId) {
        this.relErEntityName = relErEntityName;
        this.relErBillId = relErBillId;
        this.entityName = entityName;
        this.billId = billId;
        this.billNo = billNo;
        this.voucherId = voucherId;
    }

    public String getRelErEntityName() {
        return relErEntityName;
    }

    public void setRelErEntityName(String relErEntityName) {
        this.relErEntityName = relErEntityName;
    }

    public Long getRelErBillId() {
        return relErBillId;
    }

    public void setRelErBillId(Long relErBillId) {
        this.relErBillId = relErBillId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
