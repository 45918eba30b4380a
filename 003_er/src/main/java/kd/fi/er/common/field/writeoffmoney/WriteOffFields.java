/*
 * Serves as the base for per-bill-type sets of write-off field keys. Subclasses fill the public
 * String fields in their constructors, and callers read them directly or as one list.
 */
package kd.fi.er.common.field.writeoffmoney;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkDeprecated;

public abstract class WriteOffFields {
	public String entryKey;
	public String loanClearKey;
	public String entryCurrencyKey; 
	public String loanClearCurrencyKey;
	public String entryExchangerateKey;
	public String approveAmtOriKey;
	public String approveAmtKey;
	public String checkAmtOriKey;
	public String checkAmtKey;
	public String loanBalanceOriAmtkey;
	public String loanBalanceAmtkey;
	
	public String encashAmtKey;
	
	public String entryQuoteTypeKey;
	public String entryChangeRateKey;
	public String expAmountKey;
	
	
	@SdkDeprecated
	public final List<String> getAllFiedName() {
		List<String> ret = new ArrayList<>(12);
		Field[] fields = this.getClass().getFields();
		try {
			for (Field field : fields) {
				ret.add(String.valueOf(field.get(this)));
			}
		} catch (Exception e) {
			throw new KDException(e, null, new Object[0]);
		}
		return ret;
	}
	
}
