/*
 * Lists the two item kinds an invoice line can map to; each kind carries the entity name, the
 * number field and the deductible-flag field to use when reading its records.
 */
package kd.fi.er.common.model.invoice.merge;

/**
 * 发票明细映射到的项目：费用项目或差旅项目，及其基础资料标识、编码字段和是否可抵扣字段
 */
public enum ItemEnum {
    EXPENSE_ITEM("er_expenseitemedit", "number", "offset"),
    /**
     * The flag field name differs by kind (offset here, isoffset for trips), so read it through
     * getOffsetName.
     */
    TRIP_ITEM("er_tripexpenseitem", "number", "isoffset");

    private final String entityName;
    private final String numberName;
    private final String offsetName;

    ItemEnum(String entityName, String numberName, String offsetName) {
        this.entityName = entityName;
        this.numberName = numberName;
        this.offsetName = offsetName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getNumberName() {
        return numberName;
    }

    public String getOffsetName() {
        return offsetName;
    }
}
