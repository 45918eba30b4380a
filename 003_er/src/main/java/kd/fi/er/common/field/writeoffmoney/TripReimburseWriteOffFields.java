/*
 * Supplies the field keys for write-off on trip reimbursement bills, pairing the trip entry with
 * the loan-clear entry, through one instance built at class load.
 */
package kd.fi.er.common.field.writeoffmoney;

import kd.sdk.annotation.SdkDeprecated;

public class TripReimburseWriteOffFields extends WriteOffFields{
	

	private static WriteOffFields instance = new TripReimburseWriteOffFields();
	
	@SdkDeprecated
	public static final WriteOffFields getInstance() {
		return instance;
	}
	
	/**
	 * The approve, check and loan-balance keys come in pairs, one with an Ori suffix and one
	 * without; entryQuoteTypeKey, entryChangeRateKey and expAmountKey stay null.
	 */
	private TripReimburseWriteOffFields() {
		

		loanClearKey = "clearloanentry";
		entryKey = "tripentry";
		
		entryCurrencyKey = "tripcurrency";
		loanClearCurrencyKey = "loancurrency";
		entryExchangerateKey = "tripexchangerate";
		
		approveAmtOriKey = "tripapporiamount";
		
		approveAmtKey = "tripappamount";
		
		checkAmtOriKey = "loanclearoriamount";
		checkAmtKey = "loanclearamount";
		loanBalanceOriAmtkey = "loanoribalanceamount";
		loanBalanceAmtkey = "loanaccbalanceamount";
		
		
		
		encashAmtKey = "encashamount";
	}

	
	
	

	
	

}
