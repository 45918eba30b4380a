/*
 * Pairs a bill id with its entity identifier to mark where an invoice may be reused. Both values
 * are Strings, so a numeric bill id has to be converted before it is set.
 */
package kd.fi.er.business.invoicecloud.model;

/**
 * 发票允许重复使用的范围：单据id及其实体标识（随 InvoiceData 传给发票云）
 */
public class RepeatScope {

    /**
     * 单据id
     */
    private String expenseId;

    /**
     * 单据实体标识
     */
    private String entityId;

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
