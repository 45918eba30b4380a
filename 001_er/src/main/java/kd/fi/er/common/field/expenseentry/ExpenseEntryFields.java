/*
 * Base for the field-key sets of expense-detail entries. Subclass constructors fill the public
 * keys, and isTripExpenseEntry tells callers whether the entry sits at bill level or under each
 * trip entry.
 */
package kd.fi.er.common.field.expenseentry;

/**
 * 费用明细分录的字段名：分录标识、核定金额（原币、本位币）、汇率、换算方式，以及单据本位币字段。
 * 各单据布局一个子类、一个共享实例。
 */
public abstract class ExpenseEntryFields {

    /** 单据头本位币 */
    public String currencyKey = "currency";
    /**
     * Left null here; each subclass constructor must assign this and the keys below it.
     */
    public String entryKey;
    public String oriApproveAmtKey;
    public String curApproveAmtKey;
    public String entryExchangerateKey;
    public String quoteType;

    protected ExpenseEntryFields() {
    }

    /**
     * 是否差旅明细：差旅明细挂在每个行程分录（tripentry）下
     */
    public abstract boolean isTripExpenseEntry();
}
