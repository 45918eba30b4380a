/*
 * Adapts the shared invoice-relation behaviour of CommonAction to a trip reimbursement bill whose
 * expense rows are nested: each "tripentry" row owns its own "entryentity" child rows. Row
 * deletions run in two passes: child row indexes are first grouped by parent, then each parent is
 * made current and its children are deleted, because child rows are addressed within the current
 * trip row. After that the InvoiceUtils2 index and relation caches are cleared and the user's trip
 * row is restored. Amount adjustment subtracts invoice amounts from matched expense rows and
 * rewrites their tax, offset and invoice-type fields. Form hooks open invoice lists, run card-grid
 * validations, and refresh the multi-reimbursement control and related amounts.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 行程报销单发票关联插件功能变更点实现类
 */
public class TripReimburseAction extends CommonAction {

	/**
	 * Hands the view to CommonAction; the hooks below read it back through the inherited formView.
	 */
	public TripReimburseAction(IFormView formView) {
		super(formView);
	}

	/**
	 * Every key lookup in this class goes through this mapping, including getEntryKey and the cost
	 * company field.
	 */
	@Override
	public InvoiceBillMappingType getFieldMappingType() {
		return TripReimburseInvoiceMappingType.getInvoiceBillMappingType();
	}

	/**
	 * click uses this key to find the current expense row inside the current trip row.
	 */
	@Override
	public String getEntryKey() {
		return getFieldMappingType().expenseEntityKey;
	}

	/**
	 * Flattens the children of every trip row into one list, parent order first and then child
	 * order; a bill with no trip rows gives an empty list.
	 */
	@Override
	public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
		IDataModel model = view.getModel();
		return model.getDataEntity(true).getDynamicObjectCollection("tripentry")
				.stream()
				.flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
				.collect(Collectors.toList());
	}

	@Override
	public void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {
		// An empty id set returns before the current trip row is changed or the view is refreshed.
		if (needDeleteItemEntryIds.isEmpty()){
			return;
		}
		
		IDataModel model = view.getModel();

		// 移除费用行
		DynamicObjectCollection tripEntryDOs = model.getEntryEntity("tripentry");
		// First pass: record which child rows to delete, grouped by parent index, so that no row
		// is removed while the collections are still being scanned.
		final int parentCount = tripEntryDOs.size();
		Map<Integer, Set<Integer>> needDelRowMap = Maps.newHashMapWithExpectedSize(parentCount);
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {

			DynamicObject tripEntryDO = tripEntryDOs.get(parentIndex);
			DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection("entryentity");
			final int itemCount = tripItemEntryDOs.size();
			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				DynamicObject dynamicObject = tripItemEntryDOs.get(itemIndex);
				// Membership is tested with the row's primary key object, so only a key equal to
				// one of the Long ids matches.
				if (needDeleteItemEntryIds.contains(dynamicObject.getPkValue())){
					Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
					if (curNeedDelItemRows == null) {
						// The set is created only on a parent's first match, so parents without
						// matches have no entry in the map.
						curNeedDelItemRows = Sets.newHashSetWithExpectedSize(itemCount);
						needDelRowMap.put(parentIndex, curNeedDelItemRows);
					}
					curNeedDelItemRows.add(itemIndex);
				}
			}
		}
		// Saved so that the user's selected trip row can be restored after the loop moves the
		// current row.
		int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
		// 删除费用分录
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			//ENTRYENTITYROWS为空，不能批量删除
			model.setEntryCurrentRowIndex("tripentry", parentIndex);
			// The parent must be current before deleteEntryRows, because the child indexes refer
			// to that trip row; for example, a map of {1: [0, 2]} deletes children 0 and 2 of the
			// second trip row.
			Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
			if (curNeedDelItemRows == null || curNeedDelItemRows.isEmpty()) {
				continue;
			}
			// All indexes for one parent go in a single call, still in the positions they had
			// before any deletion.
			model.deleteEntryRows("entryentity", curNeedDelItemRows.stream().mapToInt(i -> i).toArray());
			// 清空缓存
			InvoiceUtils2.clearIndexesCache("entryentity");
			// Cleared after each parent so that later lookups rebuild row indexes and relations
			// from the changed model.
			InvoiceUtils2.clearCacheRelation();

		}
		// The original trip row is made current again, and its child grid is refreshed.
		model.setEntryCurrentRowIndex("tripentry", tripEntryIndex);
		view.updateView("entryentity", tripEntryIndex);

	}

	@Override
	public void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {
		IDataModel model = view.getModel();
		// Nothing changes when the bill has no trip rows or there are no adjustments.
		int tripEntryRowCount = model.getEntryRowCount("tripentry");
		if (tripEntryRowCount < 1) {
			return;
		}
		if (adjustModels.isEmpty()){
			return;
		}
		// automapinvoice is read only if this bill type defines it; otherwise it stays false,
		// which selects the non-auto invoice lookup below.
		boolean autoMapInvoice = false;
		if (model.getProperty("automapinvoice")!=null) {
			autoMapInvoice = (boolean)model.getValue("automapinvoice");
		}
		
		// Loaded once per call and matched against invoice type numbers or strings.
		Set<String> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceTypes();

		DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
		for (int parentIndex = 0; parentIndex< tripEntry.size(); parentIndex++){		
			DynamicObject trip = tripEntry.get(parentIndex);
			DynamicObjectCollection tripExpenseEntry = trip.getDynamicObjectCollection("entryentity");
			if (tripExpenseEntry == null || tripExpenseEntry.isEmpty()) {
				continue;
			}
			for (int index = 0; index < tripExpenseEntry.size(); index++) {
				DynamicObject expenseEntryDO = tripExpenseEntry.get(index);
				Object pkValue = expenseEntryDO.getPkValue();
				// adjustModels is keyed by expense row id; a row whose key is not in the map is
				// left untouched.
				if (adjustModels.containsKey(pkValue)) {
					AdjustItemEntryModel adjustModel = adjustModels.get(pkValue);
					// When needAdjustAmount is false, only the invoice link and number fields
					// further down are rewritten.
					if (needAdjustAmount) {
						// Old amounts are read before any field of the row is set, so every
						// subtraction starts from the values that were there before this
						// adjustment.
						BigDecimal oldTotalAmount = (BigDecimal) model.getValue("orientryamount", index, parentIndex);
						BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index, parentIndex);
						BigDecimal oldExcludeTaxAmount = (BigDecimal) model.getValue("notaxamount", index, parentIndex);
						BigDecimal oldDeductibleTax = (BigDecimal) model.getValue("deductibletax", index, parentIndex);
						if (StringUtils.isNotEmpty(adjustModel.getItemFrom())) {
							model.setValue("itemfrom", adjustModel.getItemFrom(), index, parentIndex);
						}
						if (adjustModel.getTotalAmount() != null) {
							// The total amount is not floored: an old total of 100 minus 120
							// leaves -20.
							BigDecimal newTotalAmount = oldTotalAmount.subtract(adjustModel.getTotalAmount());
							model.setValue("orientryamount", newTotalAmount, index, parentIndex);
						}
						if (adjustModel.getTaxRate() != null) {
							// The adjust model holds the rate as a fraction and the field takes a
							// percentage: 0.06 becomes 6.00.
							model.setValue("taxrate", BigDecimal.valueOf(100).multiply(adjustModel.getTaxRate()), index, parentIndex);
						}
						if (adjustModel.getTaxAmount() != null) {
							BigDecimal newTaxAmount = oldTaxAmount.subtract(adjustModel.getTaxAmount());
							// Floored at zero: an old tax of 5 minus 8 gives -3, so 0 is written.
							if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
								model.setValue("taxamount", BigDecimal.ZERO, index, parentIndex);
							} else {
								model.setValue("taxamount", newTaxAmount, index, parentIndex);
							}
						}
						if (adjustModel.getExcludeTaxAmount() != null) {
							BigDecimal newExcludeTaxAmount = oldExcludeTaxAmount.subtract(adjustModel.getExcludeTaxAmount());
							// Floored at zero in the same way as the tax amount.
							if (newExcludeTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
								model.setValue("notaxamount", BigDecimal.ZERO, index, parentIndex);
							} else {
								model.setValue("notaxamount", newExcludeTaxAmount, index, parentIndex);
							}
						}
						if (adjustModel.getAirportConstructionFee() != null) {
							// Replaced outright rather than subtracted.
							model.setValue("airportconstructionfee", adjustModel.getAirportConstructionFee(), index, parentIndex);
						}
						// Seat grades are set only when the bill is not the card-grid trip
						// reimbursement type.
						if (!ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName()) && adjustModel.getSeatGrade() != null) {
							ReimburseUtils.setSeatGrades(model, index, parentIndex, adjustModel.getSeatGrade());
						}
						
						// Offset is true only when the expense item has an isoffset property that
						// is true and the adjust model is also offset; otherwise false is written,
						// which clears any earlier value.
						boolean offset = false;
						DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", index, parentIndex);
						if (expenseItem!=null && expenseItem.containsProperty("isoffset")) {
							offset = expenseItem.getBoolean("isoffset") && adjustModel.isOffset();
						}
						model.setValue("offset", offset, index, parentIndex);
						
						Set<Object> invoiceTypeSet = new HashSet<>(1);
						List<DynamicObject> invoiceEntry;
						// The invoices related to this expense row are fetched by its id, using
						// the auto or non-auto lookup according to automapinvoice.
						if (autoMapInvoice)
						{
							invoiceEntry = InvoiceUtils.getAutoInvoiceInfoByItemId(model, (Long) pkValue);
						}
						else
						{
							invoiceEntry = InvoiceUtils.getNonAutoInvoiceInfoByItemId(model, (Long) pkValue);
						}
						
						// Starts true and becomes false once an invoice type is missing from the
						// special set; no related invoices also gives false. With types A
						// (special) and B (not special), the result is false. A type value that is
						// neither a DynamicObject nor a String leaves the flag alone but still
						// enters the type set.
						boolean isSpecialType = true;
						if(CollectionUtils.isNotEmpty(invoiceEntry)) {
						    for (DynamicObject invoiceObj:invoiceEntry) {
						    	Object invoiceTypeObj = invoiceObj.get("invoicetype");
						    	invoiceTypeSet.add(invoiceTypeObj);
						     	if (invoiceTypeObj instanceof DynamicObject) {
									if (!specialInvoiceTypes.contains(((DynamicObject) invoiceTypeObj).getString("number"))) {
										isSpecialType = false;
									}
						     	} else if (invoiceTypeObj instanceof String) {
						     		if (!specialInvoiceTypes.contains(invoiceTypeObj)) {
										isSpecialType = false;
									}
						     	}
						    }
						}else {
							isSpecialType = false;
						}
						
				        model.setValue("isvactax", isSpecialType, index, parentIndex);
				        
						// invoicetypeitem is filled only when every related invoice has the same
						// type value; if there are several distinct values or none, it is set to
						// null.
						if(invoiceTypeSet.size() == 1){
							Object next = invoiceTypeSet.iterator().next();
							model.setValue("invoicetypeitem", next ,index, parentIndex);
						}else{
							model.setValue("invoicetypeitem", null ,index, parentIndex);
						}

						if (adjustModel.getTaxAmount() != null) {
							BigDecimal newDeductibleTax = oldDeductibleTax.subtract(adjustModel.getDeductibleTax());
							// Deductible tax is floored at zero, like the tax amount.
							if (newDeductibleTax.compareTo(BigDecimal.ZERO) < 0) {
								model.setValue("deductibletax", BigDecimal.ZERO, index, parentIndex);
							} else {
								model.setValue("deductibletax", newDeductibleTax, index, parentIndex);
							}
						}
					}
					// These two fields are written whether or not amounts are adjusted; the
					// combined code and number are first passed through the limiting helpers.
					model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(adjustModel.getUnionInvoiceCode()), index, parentIndex);
					model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(adjustModel.getUnionInvoiceNo()), index, parentIndex);
				}
			}
		}

	}

	/**
	 * 删除所有来自发票云的费用行
	 */
	@Override
	public void autoDeleteInvoiceExpenseItem(IFormView view) {
		// Uses the same two-pass deletion as deleteExpenseItem, but selects rows by itemfrom.
		// Every parent gets an entry, possibly an empty set, and there is no early return, so the
		// view is refreshed even when nothing is deleted.
		IDataModel model = view.getModel();
		DynamicObjectCollection tripEntryDOs = model.getEntryEntity("tripentry");
		final int parentCount = tripEntryDOs.size();
		Map<Integer, Set<Integer>> needDelRowMap = Maps.newHashMapWithExpectedSize(parentCount);
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			
			DynamicObject tripEntryDO = tripEntryDOs.get(parentIndex);
			DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection("entryentity");
			Set<Integer> deleteIndexs = new HashSet<>();
			for (int rowIndex = 0; rowIndex < tripItemEntryDOs.size(); rowIndex++) {
				DynamicObject dynamicObject = tripItemEntryDOs.get(rowIndex);
				// Matches child rows whose itemfrom string equals the InvoiceCloud origin.
				if (ItemFrom.InvoiceCloud.equalsFrom(dynamicObject.getString("itemfrom"))) {
					deleteIndexs.add(rowIndex);
				}
			}
			needDelRowMap.put(parentIndex, deleteIndexs);
		}

		// Saved so that the user's trip row can be restored after the loop.
		int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
		// 移除费用行
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			model.setEntryCurrentRowIndex("tripentry", parentIndex);
			Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
			if (curNeedDelItemRows == null || curNeedDelItemRows.isEmpty()) {
				continue;
			}
			model.deleteEntryRows("entryentity", curNeedDelItemRows.stream().mapToInt(i -> i).toArray());
			// 清空缓存
			InvoiceUtils2.clearIndexesCache("entryentity");
			InvoiceUtils2.clearCacheRelation();
		}

		// The saved trip row is restored and its child grid is refreshed.
		model.setEntryCurrentRowIndex("tripentry", tripEntryIndex);
		view.updateView("entryentity", tripEntryIndex);
	}

	@Override
	public void deleteNonAutoRelationWhenDelExpense(IFormView view,
			Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
		// A null or empty map returns without changing the model.
		if (MapUtils.isEmpty(deleteExpenseRelationMap)) {
			return;
		}
		IDataModel model = view.getModel();
		DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
		// The map keys are expense row ids; relation rows whose expenseentryid is among them are
		// removed.
		Set<Long> expenseIdSet = deleteExpenseRelationMap.keySet();
		//找出关联费用行的所有关联关系（即分录行）
		Set<Long> relationIdSet = invoiceAndExpense.stream()
				.filter(relation -> expenseIdSet.contains(relation.getLong("expenseentryid")))
				.map(relation -> (Long) relation.getPkValue())
				.collect(Collectors.toSet());
		
		// The ids are converted to row indexes before the deletion, which is bracketed by
		// beginInit and endInit in the same way as when invoices are deleted.
		int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", relationIdSet);
		model.beginInit();
		model.deleteEntryRows("invoiceandexpense", relationIndexs);
		model.endInit();
		// 清空缓存
		InvoiceUtils2.clearIndexesCache("invoiceandexpense");
		InvoiceUtils2.clearCacheRelation();
	}

	@Override
	public void deleteNonAutoRelationWhenDelInvoice(IFormView view,
			Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
		// The map keys are invoice ids. Invoice item rows whose invoiceheadentryid matches them
		// are removed, together with the relation rows that point to those invoices.
		IDataModel model = view.getModel();
		DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
		DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
		DynamicObjectType invoiceExpenseType = invoiceAndExpense.getDynamicObjectType();
		Set<Long> invoiceIdSet = deleteInvoiceRelationMap.keySet();
		Set<Long> invoiceItemIdSet = invoiceItemEntry.stream()
				.filter(invoiceItem -> invoiceIdSet.contains(invoiceItem.getLong("invoiceheadentryid")))
				.map(relation -> (Long) relation.getPkValue())
				.collect(Collectors.toSet());
		int[] invoiceItemIndex = InvoiceUtils2.getIndexes(model, "invoiceitementry", invoiceItemIdSet);

		// A matching relation row is kept when the entry type defines invoiceexpisunbind and the
		// row has it set; without that property, every matching relation is removed.
		Set<Long> relationSetId = invoiceAndExpense.stream().filter(relation->{
			if (invoiceIdSet.contains(relation.getLong("invoiceentryid"))){
				if (invoiceExpenseType.getProperty("invoiceexpisunbind")!=null){
					return !relation.getBoolean("invoiceexpisunbind");
				}
				return true;
			}
			return false;
		})
				.map(relation -> (Long) relation.getPkValue())
				.collect(Collectors.toSet());
		
		// Both index arrays are computed before either deletion, and each array refers only to its
		// own entry, so deleting one entry does not shift the other's indexes.
		int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", relationSetId);
		model.beginInit();
		model.deleteEntryRows("invoiceitementry", invoiceItemIndex);
		model.deleteEntryRows("invoiceandexpense", relationIndexs);
		model.endInit();
		// 清空缓存
		InvoiceUtils2.clearIndexesCache("invoiceitementry");
		InvoiceUtils2.clearIndexesCache("invoiceandexpense");
		InvoiceUtils2.clearCacheRelation();
		// After invoices are removed, the multi-reimbursement control is refreshed against the
		// remaining rows.
		updateMultiReimburseControl(model);

	}

	@Override
	public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex)
	{
		// The shared handling runs first; the extra handling below applies only to the invoice
		// number field.
		super.invoiceHyperLinkClick(plugin, fieldName , rowIndex);
		IFormView view = plugin.getView();
		IDataModel model = view.getModel();
		// The cost company is read from the header field named in the mapping, and its key selects
		// the invoice cloud configuration.
		String costCompanyKey = getFieldMappingType().costCompanyKey;
		Object costCompany = model.getValue(costCompanyKey);
		
		//发票号码
		if (StringUtils.equals(fieldName , "invoiceno_entry"))
		{
			//获取当前行
			int parentIndex = model.getEntryCurrentRowIndex("tripentry");
			// rowIndex is a child index, so the row is resolved within the current trip row.
			DynamicObject tripItemEntryDO = model.getEntryRowEntity("entryentity", rowIndex, parentIndex);
			// 如果本身就是"发票夹"导入的费用, 则直接弹出"发票夹"列表. 否则, 弹出关联的发票的查验结果
			String invoiceFrom = tripItemEntryDO.getString("itemfrom");
			// Only rows that came from the invoice cloud open a list here; for any other row
			// nothing more happens in this method.
			if (StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue()))
			{
				Long tripItemEntryId = (Long) tripItemEntryDO.getPkValue();
				Long invoiceFromEntryId = tripItemEntryId;
				// A split row points to its source row through splitline, which holds the source
				// row id as text; Long.parseLong throws NumberFormatException if it is not
				// numeric.
				if (tripItemEntryDO.getBoolean("invoicefromparent"))
				{
					//取拆分来源行的id
					invoiceFromEntryId = Long.parseLong(tripItemEntryDO.getString("splitline"));
				}
				
				// The relations are grouped by expense row id, and getOtherViewIds returns the
				// invoice ids linked to that row.
				Map<Long, InvoiceRelation> allInvoiceRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(view,
						RelationMainView.VIEW_EXPENSE);
				if (MapUtils.isNotEmpty(allInvoiceRelationGroup) && allInvoiceRelationGroup.containsKey(invoiceFromEntryId)) {
					InvoiceRelation relation = allInvoiceRelationGroup.get(invoiceFromEntryId);
					Set<Long> relateInvoiceIds = relation.getOtherViewIds();
					List<Long> invoiceIdStrList = relateInvoiceIds.stream().collect(Collectors.toList());
					DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
					// The serial numbers of the linked invoice rows are collected, matched by
					// primary key.
					List<String> serialNos = invoiceEntry.stream()
							.filter(invoice -> invoiceIdStrList.contains(invoice.getPkValue()))
							.map(invoice -> invoice.getString("serialno"))
							.collect(Collectors.toList());
					// Mobile views open the mini-program list, built with the cost company's
					// invoice cloud configuration; other views open the PC viewer.
					if (view instanceof IMobileView) {
						ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(plugin, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)),
								serialNos, model);
					} else {
						ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
					}
				}
			}
		}
	}

	@Override
	public void click(AbstractFormPlugin plugin, IFormView view, Control source)
	{
		// Only the invoice image control is handled. Unlike the hyperlink, this path does not
		// check itemfrom, and it reads invoicefromparent only if the row defines it.
		super.click(plugin, view, source);
		IDataModel model = view.getModel();
		String costCompanyKey = getFieldMappingType().costCompanyKey;
		Object costCompany = model.getValue(costCompanyKey);
		String key = source.getKey();
		if ("image_invoice".equals(key)){

			int parentIndex = model.getEntryCurrentRowIndex("tripentry");
			int rowIndex = model.getEntryCurrentRowIndex(getEntryKey());
			// The current expense row is resolved within the current trip row.
			DynamicObject expenseEntryDO = model.getEntryRowEntity(getEntryKey(), rowIndex, parentIndex);
			
			Long expenseItemEntryId = (Long) expenseEntryDO.getPkValue();
			// 如果本身就是"发票夹"导入的费用, 则直接弹出"发票夹"列表. 否则, 弹出关联的发票的查验结果
			Long invoiceFromEntryId = expenseItemEntryId;
			if (expenseEntryDO.containsProperty("invoicefromparent")) {
				if (expenseEntryDO.getBoolean("invoicefromparent")) {
					invoiceFromEntryId = Long.parseLong(expenseEntryDO.getString("splitline"));
				}
			}
			Map<Long, InvoiceRelation> allInvoiceRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(view,
					RelationMainView.VIEW_EXPENSE);
			if (MapUtils.isNotEmpty(allInvoiceRelationGroup) && allInvoiceRelationGroup.containsKey(invoiceFromEntryId)) {
				InvoiceRelation relation = allInvoiceRelationGroup.get(invoiceFromEntryId);
				Set<Long> relateInvoiceIds = relation.getOtherViewIds();
				List<Long> invoiceIdStrList = relateInvoiceIds.stream().collect(Collectors.toList());
				DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
				List<String> serialNos = invoiceEntry.stream()
						.filter(invoice -> invoiceIdStrList.contains(invoice.getPkValue()))
						.map(invoice -> invoice.getString("serialno"))
						.collect(Collectors.toList());
				if (view instanceof IMobileView) {
					ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(plugin, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)),
							serialNos, model);
				} else {
					ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
				}
			}
		}

	}

	@Override
	public void afterDoOperation(AbstractFormPlugin plugin, AfterDoOperationEventArgs eventArgs)
	{
		super.afterDoOperation(plugin, eventArgs);
		// The two validations run only on the card-grid trip reimbursement bill; other bills get
		// only the shared handling.
		if (ErEntityTypeUtils.isCardGridTripReimburseBill(formView.getEntityId()))
		{
			String operateKey = eventArgs.getOperateKey();
			if (operateKey.equals("validateallinvoice"))
			{
				// 适用于差旅费用报销卡片式表单的验证报销单金额与超标事件
				// 验证全部发票
				validateAllInvoice();
			}
			else if (operateKey.equals("validateselectedinvoice"))
			{
				// 验证已选发票
				validateSelectedInvoice();
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// After data binding, the multi-reimbursement control and the editability of the tax
		// amount are refreshed.
		super.afterBindData(e);
	    updateMultiReimburseControl(formView.getModel());
		updateTaxAmountEditable();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);

		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change supplies the row index; each handler below checks the property
		// name itself and ignores others.
		ChangeData changeData = changeSet[0];
		int index = changeData.getRowIndex();


		multiReimburseChanged(e,name,index);
		oriApproveAmountChanged(e, name, index);
		currentReimburseAmountChanged(e,name,index);
	}

	@Override
	public void updateInvoiceDetails_nonauto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
		// Once the shared update has run, the pool reimbursement amounts are recalculated for the
		// deleted expense relations.
		super.updateInvoiceDetails_nonauto(view, deleteExpenseRelationMap);

		calPoolReimburseAmountAfterDeleteExpense(view, deleteExpenseRelationMap);
	}

	/**
	 * Refreshes the multi-reimbursement control when ismutilreimburse changes.
	 */
	private void ismutilreimburseChanged(PropertyChangedArgs e, String name, int rowIndex) {

		if ("ismutilreimburse".equals(name))
		{
			updateMultiReimburseControl(formView.getModel());
		}
	}

	@Override
	void multiReimburseChanged(PropertyChangedArgs e, String name, int rowIndex) {
		// After the shared handling, a change to ismutilreimburse refreshes the current expense
		// amount of the invoice row that changed, passed as a one-element id set.
		super.multiReimburseChanged(e, name, rowIndex);

		if ("ismutilreimburse".equals(name))
		{
			ChangeData[] changeSet = e.getChangeSet();
			Long invoiceEntryId = (Long) changeSet[0].getDataEntity().getLong("id");
			//触发对费用明细行的"原始审批金额"的刷新
			RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(formView, Collections.singletonList(invoiceEntryId)
					.stream().collect(Collectors.toSet()));
		}
	}

	/**
	 * 费用明细与发票详细关联界面中，"原始审批金额"编辑时触发
	 * 更新发票明细的"本次报销费用金额"
	 */
	private void oriApproveAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {

		// The approve amount key comes from the mapping resolved for this view, so the check
		// follows the bill type.
		InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(formView);
		if (mappingType.approveAmountKey.equals(name))
		{
			//差旅入口不需要特殊处理,可共用
			//差旅费用报销单 没有billingpoolid字段,需要与其他单据区分
			if (formView.getModel().getProperty("billingpoolid")==null){
				return;
			}
			IDataModel model = formView.getModel();
			ChangeData changeData = e.getChangeSet()[0];
			// The changed row's primary key is its expense row id, which is used to look up its
			// relation in the expense view.
			Long expEntryId = (Long) changeData.getDataEntity().getPkValue();
			InvoiceRelation expenseViewRelation = InvoiceUtils2.getInvoiceRelation(formView,
					RelationMainView.VIEW_EXPENSE, expEntryId);
			// Without a relation there is no invoice amount to refresh.
			if (expenseViewRelation == null)
			{
				return;
			}
			//若是一对一关系或N对一，则修改费用明细的"原始审批金额"后，要触发发票明细的"本次报销费用金额"的刷新
			if (expenseViewRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsOneForOne
					|| expenseViewRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsNForOne)
			{
				//相关联的发票明细条目只可能是1个
				Set<Long> invoiceHeadIds = expenseViewRelation.getOtherViewIds();
				// Example: in an N-to-one relation, three expense rows share one invoice. The
				// invoice's own relation returns all three expense ids, so the invoice's current
				// expense amount is recalculated from all of them, not only from the edited row.
				Long invoiceHeadId = invoiceHeadIds.iterator().next();
				int[] invoiceIndexes = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceHeadIds);
				//只有一个发票明细，所以取第0个即可
				int invoiceIndex = invoiceIndexes[0];
				InvoiceRelation invoiceViewRelation = InvoiceUtils2.getInvoiceRelation(formView,
						RelationMainView.VIEW_INVOICE, invoiceHeadId);
				Set<Long> expenseIds = invoiceViewRelation.getOtherViewIds();
				RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(mappingType, model, expenseIds, invoiceIndex);
			}

		}
	}

	@Override
	public void deleteNonAutoInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
		// The shared deletion runs first, so the control refresh and the split-amount
		// recalculation work on the rows that remain.
		super.deleteNonAutoInvoiceItemAndAdjustExpense(view, deleteInvoiceRelationMap);
		updateMultiReimburseControl(view.getModel());
		//删除关联发票后, 对拆分金额重新赋值
		calPoolReimburseAmountAfterDeleteInvoice(view, deleteInvoiceRelationMap);
	}

}
