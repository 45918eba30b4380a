package kd.fi.er.mservice.upgrade;

/** The bill and invoice tables that the invoice local-currency upgrades read and write. */
final class InvoiceCurrAmountTables {
    private InvoiceCurrAmountTables() {
    }

    /** Company 100's rate table 9 with the rate of currency 2 to its base currency 1. */
    static final String STORE = "{'bd_currency':[{'id':1,'number':'CNY'},{'id':2,'number':'USD'}],'bd_exratetable':[{'id':9,'number':'ERT-01'}],"
            + "'bd_accountingsys_base':[{'id':1,'baseacctorg':100,'basecurrrency':{'@ref':'bd_currency','id':1},'exratetable':{'@ref':'bd_exratetable','id':9}}],"
            + "'bd_exrate_tree':[{'id':1,'exctable':9,'orgcur':2,'cur':1,'excval':7.1,'effectdate':'2024-01-01'},"
            + "{'id':2,'exctable':9,'orgcur':2,'cur':1,'excval':6.9,'effectdate':'2023-01-01','expirydate':'2023-12-31'}]}";

    /** A bill in status E (currency 1) with three invoices without local amount (currency 1, currency 2) or with it set. */
    static void create(String billTable, String invoiceTable, boolean checkingPay) {
        String billColumns = checkingPay ? "fid BIGINT, fbillstatus CHAR(1), FBizDate TIMESTAMP, fcompany BIGINT, fcurrency BIGINT"
                : "fid BIGINT, fbillstatus CHAR(1), FBizDate TIMESTAMP, FCompanyID BIGINT, FCostCompanyID BIGINT, FCurrencyID BIGINT";
        String billRow = checkingPay ? "(1, 'E', CURRENT_TIMESTAMP, 100, 1)" : "(1, 'E', CURRENT_TIMESTAMP, 100, 100, 1)";
        UpgradeRun.sql("DROP TABLE IF EXISTS " + billTable, "DROP TABLE IF EXISTS " + invoiceTable,
                "CREATE TABLE " + billTable + " (" + billColumns + ")",
                "CREATE TABLE " + invoiceTable + " (fid BIGINT, fentryid BIGINT, finvexchangerate DECIMAL(19,10), finvexpquotetype VARCHAR(2),"
                        + " fcurrtotalamount DECIMAL(19,4), ftotalamount DECIMAL(19,4), finvoicecurrencyid BIGINT)",
                "INSERT INTO " + billTable + " VALUES " + billRow,
                "INSERT INTO " + invoiceTable + " VALUES (1, 11, NULL, NULL, 0, 120.5, 1), (1, 12, NULL, NULL, NULL, 100, 2), (1, 13, 1, '0', 99, 99, 1)");
    }
}
