/*
 * Field keys for the travel-detail entry that hangs under each tripentry row of trip reimbursement
 * bills, shared through one eager instance.
 */
package kd.fi.er.common.field.expenseentry;

/**
 * 差旅报销单的差旅明细（每个行程分录tripentry下的entryentity）
 */
public class TripReimburseExpenseEntry extends ExpenseEntryFields {

    private static final TripReimburseExpenseEntry instance = new TripReimburseExpenseEntry();

    public static ExpenseEntryFields getInstance() {
        return instance;
    }

    /**
     * Shares exchangerate with the daily layout but uses its own keys for the entry, the approved
     * amounts and the quote type.
     */
    private TripReimburseExpenseEntry() {
        entryKey = "entryentity";
        oriApproveAmtKey = "orientryappamount";
        curApproveAmtKey = "entryappamount";
        entryExchangerateKey = "exchangerate";
        quoteType = "detailquotetype";
    }

    /**
     * True tells callers to visit the entryentity under each tripentry row, not a single
     * bill-level entry.
     */
    @Override
    public boolean isTripExpenseEntry() {
        return true;
    }
}
