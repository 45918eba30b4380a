/*
 * Serves as the base for per-bill-type maps of the field keys that invoice logic reads. Subclasses
 * assign the public String keys in private constructors and supply the entry getters. Entries can
 * be read from a stored DynamicObject or from an IDataModel; the abstract pair takes a parent
 * index, while the concrete pair lists the whole entry named by expenseEntityKey.
 */
package kd.fi.er.common.invoice.model.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public abstract class InvoiceBillMappingType {
	public String itemKey;
	
	public String expenseEntityKey;

	public String companyKey;

	public String costCompanyKey;

	public String specialKey;
	
	public String offsetKey;

	public String itemOffsetKey;

	public String amountKey;
	
	public String curAmountKey;
	
	public String approveAmountKey;

	public String curApproveAmountKey;

	public String noTaxAmountKey;

	public String airportConsFeeKey;
	
	public String entryCurrencyKey;
	
	public String quoteTypeKey;
	
	public String deductibleTaxKey;

	/**
	 * Each subclass decides how parentIndex is used; the shown subclasses ignore it.
	 */
	public abstract DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,int parentIndex);

	public abstract DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel,int parentIndex);

	/**
	 * Returns a fresh list, so callers may change it without altering the collection. A null or
	 * empty key, or a missing or empty entry, gives an empty list.
	 */
	public List<DynamicObject> getAllExpenseEntityEntities(DynamicObject dataEntity) {
		if (Objects.isNull(expenseEntityKey) || "".equals(expenseEntityKey)) {
			return new ArrayList<>();
		}
		DynamicObjectCollection dynamicObjectCollection = dataEntity
				.getDynamicObjectCollection(expenseEntityKey);
		if (Objects.isNull(dynamicObjectCollection) || dynamicObjectCollection.isEmpty()) {
			return new ArrayList<>();
		}
		List<DynamicObject> list = new ArrayList<>(dynamicObjectCollection.size());
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			list.add(dynamicObject);
		}
		return list;
	}

	/**
	 * Works the same as the DynamicObject version but reads the entry from the data model through
	 * getEntryEntity.
	 */
	public List<DynamicObject> getAllExpenseEntityEntities(IDataModel dataModel) {
		if (Objects.isNull(expenseEntityKey) || "".equals(expenseEntityKey)) {
			return new ArrayList<>();
		}
		DynamicObjectCollection dynamicObjectCollection = dataModel.getEntryEntity(expenseEntityKey);
		if (Objects.isNull(dynamicObjectCollection) || dynamicObjectCollection.isEmpty()) {
			return new ArrayList<>();
		}
		List<DynamicObject> list = new ArrayList<>(dynamicObjectCollection.size());
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			list.add(dynamicObject);
		}
		return list;
	}


}
