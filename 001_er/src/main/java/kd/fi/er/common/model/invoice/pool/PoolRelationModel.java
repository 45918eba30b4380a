/*
 * Describes one accounting relation for a bill being generated: the related document id, its
 * invoice entry id, the entity identifier and the document number. PoolGenerateModel holds a list
 * of these. The document id is kept as a String while the entry id is a Long.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 账单的记账关系：关联单据及其发票分录
 */
public class PoolRelationModel {

    /**
     * 关联单据id
     */
    private String relBillId;

    /**
     * 关联发票分录id
     */
    private Long relEntryId;

    /**
     * 关联单据实体标识
     */
    private String entityId;

    /**
     * 关联单据编号
     */
    private String relbills;

    public String getRelBillId() {
        return relBillId;
    }

    public void setRelBillId(String relBillId) {
        this.relBillId = relBillId;
    }

    public Long getRelEntryId() {
        return relEntryId;
    }

    public void setRelEntryId(Long relEntryId) {
        this.relEntryId = relEntryId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getRelbills() {
        return relbills;
    }

    public void setRelbills(String relbills) {
        this.relbills = relbills;
    }
}
