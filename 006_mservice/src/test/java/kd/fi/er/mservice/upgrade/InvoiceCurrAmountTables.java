package kd.fi.er.mservice.upgrade;

/** The bill and invoice tables that the invoice local-currency upgrades read and write. */
final class InvoiceCurrAmountTables {
    private InvoiceCurrAmountTables() {
    }

    /** A bill in status E (currency 1) with two invoices: one without local amount (currency 1), one already set. */
    static void create(String billTable, String invoiceTable, boolean checkingPay) {
        String billColumns = checkingPay ? "fid BIGINT, fbillstatus CHAR(1), FBizDate TIMESTAMP, fcompany BIGINT, fcurrency BIGINT"
                : "fid BIGINT, fbillstatus CHAR(1), FBizDate TIMESTAMP, FCompanyID BIGINT, FCostCompanyID BIGINT, FCurrencyID BIGINT";
        String billRow = checkingPay ? "(1, 'E', CURRENT_TIMESTAMP, 100, 1)" : "(1, 'E', CURRENT_TIMESTAMP, 100, 100, 1)";
        UpgradeRun.sql("DROP TABLE IF EXISTS " + billTable, "DROP TABLE IF EXISTS " + invoiceTable,
                "CREATE TABLE " + billTable + " (" + billColumns + ")",
                "CREATE TABLE " + invoiceTable + " (fid BIGINT, fentryid BIGINT, finvexchangerate DECIMAL(19,10), finvexpquotetype VARCHAR(2),"
                        + " fcurrtotalamount DECIMAL(19,4), ftotalamount DECIMAL(19,4), finvoicecurrencyid BIGINT)",
                "INSERT INTO " + billTable + " VALUES " + billRow,
                "INSERT INTO " + invoiceTable + " VALUES (1, 11, NULL, NULL, 0, 120.5, 1), (1, 12, 1, '0', 99, 99, 1)");
    }
}
