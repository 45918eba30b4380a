/*
 * Holds the state that incremental merge services share: the data model, the trip flag and the
 * invoice currency id. The constructor only passes the context to the parent, so subclasses must
 * call the setters before they use this state.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 增量合并服务的抽象基类
 *
 */
public abstract class IncrementalServiceI extends AbstractInvoiceService {

	/**
	 * Stays null until setModel is called. The merge service's changeVOToBO reads it through
	 * getModel.
	 */
	private IDataModel model;

	// 是否为行程合并
	private boolean isTripItem = false;

	private long invoiceCurrencyId;

	/**
	 * @param invoiceContext 发票上下文
	 */
	public IncrementalServiceI(InvoiceContext invoiceContext) {
		super(invoiceContext);
	}

	/**
	 * 是否为行程合并
	 */
	public boolean isTripItem() {
		return isTripItem;
	}

	public void setTripItem(boolean tripItem) {
		isTripItem = tripItem;
	}

	@Deprecated
	public long getInvoiceCurrencyId() {
		return invoiceCurrencyId;
	}

	@SdkDeprecated
	public void setInvoiceCurrencyId(long invoiceCurrencyId) {
		this.invoiceCurrencyId = invoiceCurrencyId;
	}

	public IDataModel getModel() {
		return model;
	}



	public void setModel(IDataModel model) {
		this.model = model;
	}

}
