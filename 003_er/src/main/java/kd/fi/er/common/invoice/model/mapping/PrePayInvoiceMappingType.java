/*
 * Maps invoice-related field keys for a bill with an expense entry, expense item, company, cost
 * company, currency and quote type. The no-tax amount, special-invoice, offset, airport fee and
 * deductible tax keys are empty.
 */
package kd.fi.er.common.invoice.model.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class PrePayInvoiceMappingType extends InvoiceBillMappingType{

	private static final PrePayInvoiceMappingType instance = new PrePayInvoiceMappingType();
	public static InvoiceBillMappingType getInvoiceBillMappingType() {
		return instance;
	}
	
	private PrePayInvoiceMappingType() {

		itemKey = "expenseitem";

		expenseEntityKey = "expenseentryentity";

		companyKey = "company";

		costCompanyKey = "costcompany";

		specialKey = "";

		offsetKey = "";

		itemOffsetKey = "";

		amountKey = "expenseamount";

		curAmountKey = "currexpenseamount";

		approveAmountKey = "expeapproveamount";

		curApproveAmountKey = "expeapprovecurramount";

		noTaxAmountKey = "";

		airportConsFeeKey = "";
		
		quoteTypeKey = "expquotetype";
		
		entryCurrencyKey = "entrycurrency";
		
		deductibleTaxKey = "";
	}
	
	/**
	 * Both overloads return a new empty collection whatever the input, so the entries can only be
	 * reached through getAllExpenseEntityEntities.
	 */
	public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,int parentIndex) {
		return new DynamicObjectCollection();
	}

	public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel,int parentIndex) {
		return new DynamicObjectCollection();
	}
}
