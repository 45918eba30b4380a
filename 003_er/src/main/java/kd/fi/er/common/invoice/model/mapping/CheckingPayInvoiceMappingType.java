/*
 * Maps invoice-related field keys for a bill whose entries live in "entryentity". One amount field
 * serves as the amount, the converted amount, the approved amount and the converted approved
 * amount. Keys set to the empty string are left unmapped for this bill type.
 */
package kd.fi.er.common.invoice.model.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class CheckingPayInvoiceMappingType extends InvoiceBillMappingType{

	private static final CheckingPayInvoiceMappingType instance = new CheckingPayInvoiceMappingType();

	public static InvoiceBillMappingType getInvoiceBillMappingType() {
		return instance;
	}
	
	private CheckingPayInvoiceMappingType() {
		
		itemKey = "";
		
		expenseEntityKey = "entryentity";

		companyKey = "appliercompany";

		costCompanyKey = "company";

		specialKey = "";

		offsetKey = "";

		itemOffsetKey = "";

		amountKey = "actentryamount";

		curAmountKey = "actentryamount";

		approveAmountKey = "actentryamount";

		curApproveAmountKey = "actentryamount";

		noTaxAmountKey = "notaxoriamount";

		airportConsFeeKey = "";
		
		entryCurrencyKey = "";
		
		quoteTypeKey = "";
		
		deductibleTaxKey = "";
	}
	
	/**
	 * Both overloads ignore the parent index and return a new empty collection, while
	 * getAllExpenseEntityEntities still reads "entryentity" through expenseEntityKey.
	 */
	public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,int parentIndex) {
		return new DynamicObjectCollection();
	}

	public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel,int parentIndex) {
		return new DynamicObjectCollection();
	}
}
