/*
 * Maps invoice-related field keys for public reimbursement bills. It holds the same keys and entry
 * getters as DailyReimburseInvoiceMappingType, with every key filled.
 */
package kd.fi.er.common.invoice.model.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.common.constant.ErExpenseItemConstant;

public class PublicReimburseInvoiceMappingType extends InvoiceBillMappingType{

	/**
	 * Created when the class is initialised and shared; its keys are public fields, so assigning
	 * one changes it for every caller.
	 */
	private static final PublicReimburseInvoiceMappingType instance = new PublicReimburseInvoiceMappingType();

	public static InvoiceBillMappingType getInvoiceBillMappingType() {
		return instance;
	}

	private PublicReimburseInvoiceMappingType() {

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
	 * Ignores parentIndex and reads the entry by the literal "expenseentryentity", which matches
	 * expenseEntityKey; the model overload does the same through getEntryEntity.
	 */
	public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,int parentIndex) {
		return dataEntity.getDynamicObjectCollection("expenseentryentity");
	}

	public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel,int parentIndex) {
		return dataModel.getEntryEntity("expenseentryentity");
	}
}
