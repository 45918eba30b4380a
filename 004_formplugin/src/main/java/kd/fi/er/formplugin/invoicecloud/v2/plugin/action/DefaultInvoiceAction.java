/*
 * Fallback invoice action for entities that have no dedicated one. The mapping type is looked up
 * from the view's entity id on each call, and the entry key is that mapping's expenseEntityKey.
 * All other overrides have empty bodies, so calling them changes nothing on the view, and
 * adjustAutoItemEntry returns null.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

/**
 * 默认的发票操作
 *
 */
public class DefaultInvoiceAction extends CommonAction {
	public DefaultInvoiceAction(IFormView formView) {
		super(formView);
	}

	@Override
	public InvoiceBillMappingType getFieldMappingType() {
		return ErEntityTypeUtils.getInvoiceMappingType(formView.getEntityId());
	}

	@Override
	public String getEntryKey() {
		InvoiceBillMappingType mappingType = getFieldMappingType();
		// When the entity id has no mapping, an empty key is returned instead of dereferencing
		// null.
		if (mappingType == null) {
			return "";
		}
		return mappingType.expenseEntityKey;
	}

	@Override
	public void unLockHeadIsCurrency(IFormView view) {

	}

	@Override
	public void setInvoiceCloudEnable(IFormView view, boolean isEnable) {

	}

	@Override
	public void processWhenInvoiceIsDisable(IFormView view) {

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

	}

	@Override
	public void deleteInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {

	}

	@Override
	public void deleteMapInvoice(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {

	}
	@Override
	protected void updateTaxDetails(IFormView view,Map<Long, InvoiceRelation> deleteExpenseRelationMap){

	}

	@Override
	public void autoDeleteInvoice(IFormView view) {

	}

	@Override
	public void deleteInvoiceItemIndexs(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {

	}

	@Override
	public Map<Long,AdjustItemEntryModel> adjustAutoItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
		// Callers receive null here, not an empty map.
		return null;
	}
}
