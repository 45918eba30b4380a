/*
 * Contract write-off keys for prepayment bills. The contract entry's unpaid amounts, in original
 * and base currency, are offset by write-off amounts taken from the expense details' approved
 * base-currency amount. One eager instance is shared.
 */
package kd.fi.er.common.field.writeoffmoney;

/**
 * 预付单关联合同的核销字段：按费用明细核定金额（本位币）冲销合同分录的未付金额
 */
public class PrePayContractWriteOffFields extends WriteOffFields {

    private static final PrePayContractWriteOffFields instance = new PrePayContractWriteOffFields();

    public static PrePayContractWriteOffFields getInstance() {
        return instance;
    }

    /**
     * The entry, currency, rate, quote-type and write-off keys match the public-reimbursement set;
     * only the two unpaid-amount keys differ.
     */
    private PrePayContractWriteOffFields() {
        entryKey = "contractentry";
        entryCurrencyKey = "contractcurrency";
        entryExchangerateKey = "contractexpchangerate";
        entryQuoteTypeKey = "contractexpquotetype";
        // Unpaid-amount keys spelled with "notpay", unlike the "nonpay" keys of the
        // public-reimbursement set.
        approveAmtOriKey = "oricontractnotpayamount";
        approveAmtKey = "contractnotpayamount";
        checkAmtOriKey = "contractwriteoff";
        checkAmtKey = "contractcurrwriteoff";
        // The source amount is the expense entry's approved base-currency field,
        // expeapprovecurramount.
        expAmountKey = "expeapprovecurramount";
    }
}
