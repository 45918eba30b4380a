/*
 * Maps invoice-related field keys for daily reimbursement bills, filling every key, including the
 * special-invoice flag, the offset, the airport construction fee and the deductible tax. It is one
 * of the two shown mappings whose entry getters return the actual expense entries.
 */
package kd.fi.er.common.invoice.model.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.common.constant.ErExpenseItemConstant;

public class DailyReimburseInvoiceMappingType extends InvoiceBillMappingType{

	private static final DailyReimburseInvoiceMappingType instance = new DailyReimburseInvoiceMappingType();
	public static InvoiceBillMappingType getInvoiceBillMappingType() {
		return instance;
	}
	
	private DailyReimburseInvoiceMappingType() {

		itemKey = "expenseitem";

		expenseEntityKey = "expenseentryentity";

		companyKey = "company";

		costCompanyKey = "costcompany";

		specialKey = "is_special_invoice";

		offsetKey = "offset";

		itemOffsetKey = ErExpenseItemConstant.OFFSET;

		amountKey = "expenseamount";

		curAmountKey = "currexpenseamount";

		approveAmountKey = "expeapproveamount";

		curApproveAmountKey = "expeapprovecurramount";

		noTaxAmountKey = "orientryamount";

		airportConsFeeKey = "airportconstructionfee";

		
		quoteTypeKey = "expquotetype";
		
		entryCurrencyKey = "entrycurrency";
		
		deductibleTaxKey = "deductibletax";
	}
	
	/**
	 * The parent index is not used; the entry is read by the literal "expenseentryentity", the
	 * same text as expenseEntityKey, and the collection is passed back as the library returns it.
	 */
	public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,int parentIndex) {
		return dataEntity.getDynamicObjectCollection("expenseentryentity");
	}

	public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel,int parentIndex) {
		return dataModel.getEntryEntity("expenseentryentity");
	}
}
