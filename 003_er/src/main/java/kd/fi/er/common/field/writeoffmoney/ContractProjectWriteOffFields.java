/*
 * Supplies the field keys that write-off code reads on the project entry of a contract-style bill.
 * It does so through one shared instance whose keys are set once by the private constructor.
 */
package kd.fi.er.common.field.writeoffmoney;

import kd.sdk.annotation.SdkDeprecated;

public class ContractProjectWriteOffFields extends WriteOffFields{
	
	private static ContractProjectWriteOffFields instance = new ContractProjectWriteOffFields();

	@SdkDeprecated
	public static ContractProjectWriteOffFields getInstance() {
		return instance;
	}
	
	
	
	
	/**
	 * The loan-clear, loan-balance and encash keys are not assigned here, so they stay null;
	 * entryExchangerateKey and entryChangeRateKey hold the same key.
	 */
	private ContractProjectWriteOffFields() {
		entryKey = "projectentryentity";
		entryCurrencyKey = "projectcurrency"; 
		entryExchangerateKey = "projectchangerate";
		entryQuoteTypeKey = "projectquotetype";
		approveAmtOriKey = "oriprojectcanamount";
		approveAmtKey = "projectcanamount";
		checkAmtOriKey = "oriprojectwriteoffamount";
		checkAmtKey = "projectwriteoffamount";
		entryChangeRateKey = "projectchangerate";
		
		expAmountKey = "currexpenseamount";
	}
}
