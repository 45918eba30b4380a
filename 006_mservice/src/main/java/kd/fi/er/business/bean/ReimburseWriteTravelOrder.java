/*
 * Wraps a reimbursement bill whose travel orders' reimbursement status must be written back after
 * payment. Each getter reads the entity name, id and status straight from the wrapped object.
 * Equality and the hash use entity name plus id, so a set keeps one wrapper per bill.
 */
package kd.fi.er.business.bean;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款反写后需回写商旅订单报销状态的报销单：单据实体、id、单据状态。同一实体同一 id 视为同一单据。
 */
public class ReimburseWriteTravelOrder {

    private final DynamicObject bill;

    public ReimburseWriteTravelOrder(DynamicObject bill) {
        this.bill = bill;
    }

    public DynamicObject getBill() {
        return bill;
    }

    public String getEntityId() {
        return bill.getDynamicObjectType().getName();
    }

    public Long getId() {
        return bill.getLong("id");
    }

    public String getBillStatus() {
        return bill.getString("billstatus");
    }

    @Override
    public boolean equals(Object o) {
        // Status and object identity are ignored here: two wrappers around separate loads of the
        // same bill compare equal.
        if (!(o instanceof ReimburseWriteTravelOrder)) {
            return false;
        }
        ReimburseWriteTravelOrder other = (ReimburseWriteTravelOrder) o;
        return Objects.equals(getEntityId(), other.getEntityId()) && Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getEntityId(), getId());
    }
}
