/*
 * Supplies the field keys for write-off on daily reimbursement bills, pairing the expense entry
 * with the loan-clear entry and their currency, rate and amount fields, through one instance built
 * at class load.
 */
package kd.fi.er.common.field.writeoffmoney;

import kd.sdk.annotation.SdkDeprecated;

public class DailyReimburseWriteOffFields extends WriteOffFields {

	/**
	 * Created eagerly and shared; the keys are public mutable fields, so a change made through it
	 * is seen by every caller.
	 */
	private static WriteOffFields instance = new DailyReimburseWriteOffFields();

	@SdkDeprecated
	public static final WriteOffFields getInstance() {
		return instance;
	}

	private DailyReimburseWriteOffFields() {
		loanClearKey = "writeoffmoney";
		entryKey = "expenseentryentity";
		entryCurrencyKey = "entrycurrency"; 
		loanClearCurrencyKey = "loancurrency";
		entryExchangerateKey = "exchangerate";
		approveAmtKey = "expeapprovecurramount";
		approveAmtOriKey = "expeapproveamount";
		checkAmtOriKey = "accloanamount";
		checkAmtKey = "curraccloanamount";
		loanBalanceOriAmtkey = "loanamount";
		loanBalanceAmtkey = "currloanamount";

		encashAmtKey = "payamount";
	}
}
