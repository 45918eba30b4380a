/*
 * Field keys for the expense-detail entry of daily, public, loan, application and prepayment
 * bills. These keys sit at bill level, not under trip entries, and are shared through one eager
 * instance.
 */
package kd.fi.er.common.field.expenseentry;

/**
 * 日常报销、对公报销、借款、申请、预付单的费用明细（expenseentryentity）
 */
public class DailyReimburseExpenseEntry extends ExpenseEntryFields {

    /**
     * Created when the class loads and shared by every caller; its public fields are mutable, so a
     * change reaches all users.
     */
    private static final DailyReimburseExpenseEntry instance = new DailyReimburseExpenseEntry();

    public static ExpenseEntryFields getInstance() {
        return instance;
    }

    /**
     * The private constructor sets the keys once; currencyKey keeps the base-class default
     * "currency".
     */
    private DailyReimburseExpenseEntry() {
        entryKey = "expenseentryentity";
        oriApproveAmtKey = "expeapproveamount";
        curApproveAmtKey = "expeapprovecurramount";
        entryExchangerateKey = "exchangerate";
        quoteType = "expquotetype";
    }

    /**
     * False tells callers to read the entries straight off the bill rather than looping over
     * tripentry rows.
     */
    @Override
    public boolean isTripExpenseEntry() {
        return false;
    }
}
