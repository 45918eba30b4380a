package kd.fi.er.common.model.invoice.merge;

/**
 * 发票明细映射到的项目：费用项目或差旅项目，及其基础资料标识和编码字段
 */
public enum ItemEnum {
    EXPENSE_ITEM("er_expenseitemedit", "number"),
    TRIP_ITEM("er_tripexpenseitem", "number");

    private final String entityName;
    private final String numberName;

    ItemEnum(String entityName, String numberName) {
        this.entityName = entityName;
        this.numberName = numberName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getNumberName() {
        return numberName;
    }
}
