/*
 * Contract write-off keys for public reimbursement bills. Expense-detail approved base-currency
 * amounts are offset against the contract entry's unpaid amounts, through one eager shared
 * instance.
 */
package kd.fi.er.common.field.writeoffmoney;

/**
 * 对公报销单关联合同的核销字段：按费用明细核定金额（本位币）冲销合同分录的未付金额
 */
public class PublicContractWriteOffFields extends WriteOffFields {

    private static final PublicContractWriteOffFields instance = new PublicContractWriteOffFields();

    public static PublicContractWriteOffFields getInstance() {
        return instance;
    }

    private PublicContractWriteOffFields() {
        entryKey = "contractentry";
        entryCurrencyKey = "contractcurrency";
        entryExchangerateKey = "contractexpchangerate";
        entryQuoteTypeKey = "contractexpquotetype";
        // Unpaid-amount keys spelled with "nonpay"; every other key matches the prepayment set.
        approveAmtOriKey = "oricontractnonpayamount";
        approveAmtKey = "contractnonpayamount";
        checkAmtOriKey = "contractwriteoff";
        checkAmtKey = "contractcurrwriteoff";
        expAmountKey = "expeapprovecurramount";
    }
}
