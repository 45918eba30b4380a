/*
 * Exposes a restricted view of an InvoiceContext. The list and config getters return what
 * ObjectUtils.clone gives for the context's values. The remaining methods go through the context's
 * view to read the entity id, refresh the view and show notifications. The context is fixed at
 * construction and held privately, so callers reach it only through these methods.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.ObjectUtils;

public class InvoiceContextProxy {

	private InvoiceContext invoiceContext;

	public InvoiceContextProxy(InvoiceContext invoiceContext) {
		this.invoiceContext = invoiceContext;
	}

	public List<InvoiceVO> getInvoiceVos() {
		// Returns whatever ObjectUtils.clone produces for the context's list, cast to the list
		// type without a runtime type check.
		return (List<InvoiceVO>)ObjectUtils.clone(invoiceContext.getInvoiceVOs());
	}

	public List<ExpenseEntryBO> getExpenseEntryBOs() {
		return (List<ExpenseEntryBO>)ObjectUtils.clone(invoiceContext.getExpenseEntryBOs());
	}

	@SdkDeprecated
	public List<InvoiceEntryBO> getInvoiceEntryBOs() {
		return (List<InvoiceEntryBO>)ObjectUtils.clone(invoiceContext.getInvoiceEntryBOs());
	}

	public InvoiceConfig getInvoiceCloudConfig() {
		return (InvoiceConfig)ObjectUtils.clone(invoiceContext.getInvoiceConfig());
	}

	public String getEntityId() {
		// Each view method calls getView() on the context afresh rather than keeping the view in a
		// field.
		return this.invoiceContext.getView().getEntityId();
	}

	public void updateView() {
		this.invoiceContext.getView().updateView();
	}

	public void updateView(String key) {
		this.invoiceContext.getView().updateView(key);
	}

	public void updateView(String key, int index) {
		this.invoiceContext.getView().updateView(key, index);
	}

	public void updateView(String key, int index, int parentIndex) {
		this.invoiceContext.getView().updateView(key, index, parentIndex);
	}

	public void showErrorNotification(String msg) {
		this.invoiceContext.getView().showErrorNotification(msg);
	}

	public void showTipNotification(String msg) {
		this.invoiceContext.getView().showTipNotification(msg);
	}

}
